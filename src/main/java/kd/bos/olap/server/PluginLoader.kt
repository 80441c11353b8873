/*
 * Turns a comma-separated list of class names into plugin instances. Each name is trimmed and
 * blank entries are dropped. Each class is then loaded with Class.forName and built through its
 * public constructor that takes an OlapWorkspacePluginContext, and the list keeps the input order.
 * A class that cannot be found, has no such constructor or is not a plugin throws.
 */
package kd.bos.olap.server

import javax.servlet.ServletContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class PluginLoader {
    fun getPlugins(names: String, context: OlapWorkspacePluginContext, servletContext: ServletContext): List<OlapWorkspacePlugin> {
        return names.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map { name ->
            Class.forName(name).getConstructor(OlapWorkspacePluginContext::class.java).newInstance(context) as OlapWorkspacePlugin
        }
    }
}
