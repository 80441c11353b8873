/*
 * Broadcasts each trace line to every open websocket session in OlapTraceServer.sessions, after
 * logging it at debug level.
 */
package kd.bos.olap.logTrace

import java.io.IOException
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

class OlapTrace(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    companion object {
        private val logger = LoggerFactory.getLogger(OlapTrace::class.java)
    }

    override val pluginKey: String
        get() = "OlapTrace"

    fun trace(line: String) {
        logger.debug(line)
        // The set is concurrent, so sessions that open or close during the loop do not break the
        // iteration.
        for (session in OlapTraceServer.sessions) {
            // A session can still be in the set after it closes, until onClose removes it, so
            // closed sessions are skipped.
            if (!session.isOpen) continue
            try {
                // basicRemote allows one sender at a time per session.
                synchronized(session) {
                    session.basicRemote.sendText(line)
                }
            } catch (e: IOException) {
                logger.debug("trace not sent: $e")
            }
        }
    }
}
