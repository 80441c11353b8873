/*
 * Base for command executors: a subclass supplies executeCore, getAction and getCommandStr, and
 * may turn on timeout, sandbox or profile support or pick a transaction type. execute first checks
 * the action, then marks itself as the session's current command and opens a transaction through
 * the session's TransactionHandler. It runs executeCore under an optional timeout, then commits,
 * or rolls back and rethrows. Afterwards it writes a profile entry when supported and a trace line
 * with the elapsed time, and always clears the current command.
 */
package kd.bos.olap.server.executor

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import kotlin.concurrent.schedule

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.IOlapSession
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.transactions.TransactionTypes

abstract class AbstractCommandExecutor(val currentServer: HttpOlapServer, val olapAgency: OlapAgency) : IOlapExecutor<String> {

    val server: OlapServer
        get() = currentServer.olapServer

    val session: IOlapSession
        get() = olapAgency.session

    val cubeName: String
        get() = olapAgency.cubeName

    /**
     * A missing or non-numeric traceId property gives -1.
     */
    val traceId: Long
        get() = olapAgency.request.getProperty("traceId").toLongOrNull() ?: -1L

    val isAssociatedWithSandbox: Boolean
        get() = isSupportSandbox && !session.sandBoxIdentity.isNullOrEmpty()

    open val command: Any?
        get() = olapAgency.commandInfo

    abstract fun getCommandStr(): String

    abstract fun getAction(): String

    open val cmdName: String
        get() = javaClass.simpleName

    open val transactionType: Int
        get() = TransactionTypes.NoneTransaction.code

    open val isSupportedCancel: Boolean
        get() = false

    open val isSupportedTimeout: Boolean
        get() = false

    open val isSupportSandbox: Boolean
        get() = false

    open val isSupportProfile: Boolean
        get() = false

    protected abstract fun executeCore(): String

    override fun execute(): String {
        // This check runs before the try, so a refused action opens no transaction and writes no
        // trace line.
        session.assertAction(getAction())
        val start = System.currentTimeMillis()
        session.currentCommand = this
        try {
            val handler = session.transactionHandler
            // Only the lowest set bit is used: a transactionType of 6 (binary 110) becomes 2.
            // first throws NoSuchElementException when no TransactionTypes code equals the result.
            val type = Integer.lowestOneBit(transactionType)
            handler.begin(server, session, cubeName, TransactionTypes.values().first { it.code == type })
            try {
                val result = executeWithTimeout()
                // Commit sits inside the try, so a failing commit also leads to a rollback with
                // that error.
                handler.commit()
                return result
            } catch (ex: Throwable) {
                handler.rollback(ex)
                throw ex
            }
        } finally {
            val elapsed = System.currentTimeMillis() - start
            // The nested try clears currentCommand even when profiling or tracing throws.
            try {
                if (isSupportProfile) {
                    currentServer.olapProfile.write(this, elapsed)
                }
                currentServer.olapTrace.trace("${LocalDateTime.now().format(timeFormat)} session:${session.id} $cmdName cube:$cubeName ${elapsed}ms ${getCommandStr()}")
            } finally {
                session.currentCommand = null
            }
        }
    }

    private fun executeWithTimeout(): String {
        // The timeout property is in milliseconds. A missing, non-numeric, zero or negative value
        // runs the command with no timer.
        val timeout = olapAgency.request.getProperty("timeout").toLongOrNull() ?: 0L
        if (!isSupportedTimeout || timeout <= 0) {
            return executeCore()
        }
        val sessionId = session.id
        // If the delay passes first, all tasks of this session are cancelled on the timer thread.
        // Cancelling the task in finally keeps it from firing after the command has returned.
        val task = timer.schedule(timeout) { server.cancelSessionTasks(sessionId) }
        try {
            return executeCore()
        } finally {
            task.cancel()
        }
    }

    companion object {
        private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        /**
         * One daemon thread runs the timeouts of all executors, one at a time, and does not keep
         * the JVM alive.
         */
        private val timer = Timer("command-timeout", true)
    }
}
