/*
 * Tracks the running OLAP sessions and lets them be cancelled by id. A thread calls
 * setCurrentSession before its work and end after it, which binds the session to that thread and
 * to the shared id map. cancel stops the session and also asks the server to cancel that session's
 * tasks.
 */
package kd.bos.olap.performanceStatistics

import java.util.concurrent.ConcurrentHashMap
import kd.bos.olap.server.session.IOlapSession
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class OlapSessionContainer(context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    override val pluginKey: String
        get() = "OlapSessionContainer"

    private val sessions = ConcurrentHashMap<Long, IOlapSession>()
    private val threadSession = ThreadLocal<IOlapSession>()

    val currentSessions: List<IOlapSession>
        get() = sessions.values.toList()

    fun setCurrentSession(session: IOlapSession) {
        threadSession.set(session)
        sessions[session.id] = session
    }

    /**
     * Removes only the session bound to the calling thread, so end must run on the same thread as
     * setCurrentSession; on a thread with nothing bound it does nothing.
     */
    fun end() {
        threadSession.get()?.let { sessions.remove(it.id) }
        // Cleared so that a pooled thread does not keep a finished session.
        threadSession.remove()
    }

    fun cancel(id: Long) {
        // Unknown or already ended ids are ignored.
        val session = sessions[id] ?: return
        session.cancel()
        context.server.cancelSessionTasks(id)
    }

    fun cancelAll() {
        // Iterating the concurrent key view tolerates sessions ending during the loop.
        sessions.keys.forEach { cancel(it) }
    }
}
