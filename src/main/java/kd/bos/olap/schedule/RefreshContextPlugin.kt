/*
 * Declares a workspace plugin keyed RefreshContextPlugin; it overrides only pluginKey, so
 * everything else comes from OlapWorkspacePlugin.
 */
package kd.bos.olap.schedule

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class RefreshContextPlugin(context: OlapWorkspacePluginContext, configItems: WebOlapConfigItemCollection) : OlapWorkspacePlugin(context) {

    override val pluginKey: String
        get() = "RefreshContextPlugin"
}
