/*
 * Cancels one task of the current cube, picked by a partition id and a task id that both come from
 * request properties.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CancelSingleTaskCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"cancelSingleTask.v1\"}"
    }

    override fun getAction(): String {
        return "olap:cancelSingleTask"
    }

    override val cmdName: String
        get() = "HttpCancelSingleTaskCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        // Both ids are parsed with no default, so an empty or non-numeric property throws
        // NumberFormatException before any cancel is tried; partitionId must fit an Int and taskId
        // a Long.
        val partitionId = olapAgency.request.getProperty("partitionId").toInt()

        val taskId = olapAgency.request.getProperty("taskId").toLong()

        server.cancelSingleTask(cubeName, partitionId, taskId)

        return "true"
    }
}
