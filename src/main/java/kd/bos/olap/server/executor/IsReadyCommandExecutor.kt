/*
 * Answers a readiness probe whose executeCore returns "true" without touching the server,
 * reporting a fixed command string and the cube:isReady action.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

internal class IsReadyCommandExecutor(
    currentServer: HttpOlapServer,
    olapAgency: OlapAgency
) : AbstractCommandExecutor(
    currentServer, olapAgency
) {
    override fun getCommandStr(): String = "{\"type\":\"isReady.v1\"}"
    override fun getAction(): String = "cube:isReady"
    override val cmdName: String
        get() = "HttpIsReadyCommandExecutor"

    override fun executeCore(): String {
        return "true"
    }
}
