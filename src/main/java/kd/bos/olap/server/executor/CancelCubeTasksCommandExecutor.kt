/*
 * Cancels all tasks of the cube this executor is bound to by calling server.cancelCubeTasks, then
 * answers "true". It reads no request properties of its own and declares both cancel and timeout
 * support to the base executor.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CancelCubeTasksCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"cancelCubeTasks.v1\"}"
    }

    override fun getAction(): String {
        return "olap:cancelCubeTasks"
    }

    override val cmdName: String
        get() = "HttpCancelCubeTasksCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        server.cancelCubeTasks(cubeName)
        return "true"
    }

}
