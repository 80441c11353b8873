/*
 * Returns the current cube's task list as the string built by server.getCubeTasks, passed back to
 * the caller unchanged, and declares cancel and timeout support.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CubeTaskCenterCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"getCubeTaskCenter.v1\"}"
    }

    override fun getAction(): String {
        return "olap:getCubeTaskCenter"
    }

    override val cmdName: String
        get() = "HttpCubeTaskCenterCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        return server.getCubeTasks(cubeName)
    }

}
