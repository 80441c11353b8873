/*
 * Closes the current HTTP OLAP server through its close method and answers "true", keeping the
 * base executor's cancel and timeout settings.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class CloseCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"close.v1\"}"
    }

    override fun getAction(): String {
        return "cube:close"
    }

    override val cmdName: String
        get() = "HttpCloseCommandExecutor"

    override fun executeCore(): String {
        currentServer.close()
        return "true"
    }
}
