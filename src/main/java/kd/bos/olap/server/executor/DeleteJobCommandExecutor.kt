/*
 * Deletes the scheduled crontab job rule whose name comes from the request's jobName property,
 * then answers "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class DeleteJobCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"deleteJob.v1\"}"
    }

    override fun getAction(): String {
        return "olap:deleteJob"
    }

    override val cmdName: String
        get() = "HttpDeleteJobCommandExecutor"

    override fun executeCore(): String {
        // The name goes to deleteCrontabJobRule exactly as read; no check for an empty value
        // happens here.
        val jobName = olapAgency.request.getProperty("jobName")
        currentServer.crontabJob.deleteCrontabJobRule(jobName)
        return "true"
    }
}
