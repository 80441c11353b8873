/*
 * Session seen by command executors. execute calls assertAction, sets currentCommand for the
 * duration of the run and drives transactions through transactionHandler. The session is also
 * AutoCloseable.
 */
package kd.bos.olap.server.session

import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olapServer2.common.ISession

interface IOlapSession : ISession, AutoCloseable {
    var autoCommit: Boolean
    var currentCommand: AbstractCommandExecutor?
    val transactionHandler: TransactionHandler

    fun login(sessionInfo: SessionInfo)

    fun logout()

    fun assertAction(action: String)

    fun cancel()

    override fun close()
}
