/*
 * Runs a computing command against the cube inside a write transaction, with sandbox and profile
 * support. After the computation it records the command in the transaction log when that log is
 * enabled.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class ComputingCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    /**
     * Caches the command text so repeated getCommandStr calls build the string only once.
     */
    private var _cmdStr: String? = null

    override fun getCommandStr(): String {
        return _cmdStr ?: command.toString().also { _cmdStr = it }
    }

    override fun getAction(): String {
        return "cube:computing"
    }

    override val cmdName: String
        get() = "HttpComputingCommandExecutor"

    override val command: ComputingCommandInfo
        get() = super.command as ComputingCommandInfo

    override val isSupportedTimeout: Boolean
        get() = true

    override val isSupportSandbox: Boolean
        get() = true

    override val isSupportProfile: Boolean
        get() = true

    override val transactionType: Int
        get() = TransactionTypes.WriteTransaction.code

    override fun executeCore(): String {
        server.computing(command, session)
        // Work in a sandbox is not logged. The entry is written only after server.computing
        // returns, so a computation that throws leaves no entry, and it is keyed by cube name, the
        // current transaction's version and the trace id.
        if (currentServer.isTransactionLogEnabled && !isAssociatedWithSandbox) {
            val transactionVersion = olapAgency.session.transactionHandler.currentTransaction.version
            currentServer.transactionLog.write(cubeName, transactionVersion, traceId, command)
        }
        return "true"
    }
}
