/*
 * Tracks the open /trace websocket sessions in one shared concurrent set, which OlapTrace reads
 * when it broadcasts.
 */
package kd.bos.olap.logTrace

import java.util.concurrent.ConcurrentHashMap
import javax.websocket.OnClose
import javax.websocket.OnError
import javax.websocket.OnOpen
import javax.websocket.Session
import javax.websocket.server.ServerEndpoint

/**
 * Websocket endpoint /trace: every open session receives the lines sent by OlapTrace.
 */
@ServerEndpoint("/trace")
class OlapTraceServer {

    companion object {
        /**
         * Kept in the companion because the container may create an endpoint instance per
         * connection, so the set must outlive any one instance.
         */
        internal val sessions: MutableSet<Session> = ConcurrentHashMap.newKeySet()
    }

    @OnOpen
    fun onOpen(session: Session) {
        sessions.add(session)
    }

    @OnClose
    fun onClose(session: Session) {
        sessions.remove(session)
    }

    @OnError
    fun onError(session: Session, error: Throwable) {
        // An errored session is dropped so broadcasts stop trying it; a later onClose that removes
        // it again changes nothing.
        sessions.remove(session)
    }
}
