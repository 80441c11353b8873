/*
 * Asks the session container to cancel the session named by the request's sessionId property and
 * returns an empty string instead of "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CancelCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"cancel.v1\"}"
    }

    override fun getAction(): String {
        return "olap:cancel"
    }

    override val cmdName: String
        get() = "HttpCancelCommandExecutor"

    override fun executeCore(): String {
        val sessionStr = olapAgency.request.getProperty("sessionId")
        // An empty property becomes -1, which is passed on as is; any other text that is not a
        // valid long makes toLong throw NumberFormatException.
        val sessionId = if (sessionStr.isEmpty()) {
            -1L
        } else {
            sessionStr.toLong()
        }

        currentServer.sessionContainer.cancel(sessionId)
        return ""
    }
}
