/*
 * Keeps at most one open transaction together with the server that opened it, so that commit or
 * rollback can follow begin. commit and rollback do nothing when no transaction is open, while
 * currentTransaction throws.
 */
package kd.bos.olap.server.session

import kd.bos.olap.log.OlapRollbackLogPlugin
import kd.bos.olapServer2.common.ISession
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.transactions.Transaction
import kd.bos.olapServer2.transactions.TransactionTypes

class TransactionHandler(private val rollbackLog: OlapRollbackLogPlugin) {
    private var server: OlapServer? = null
    private var transaction: Transaction? = null

    val currentTransaction: Transaction
        get() = transaction ?: throw IllegalStateException("No transaction is open.")

    fun begin(server: OlapServer, session: ISession, cubeName: String, type: TransactionTypes) {
        this.server = server
        transaction = server.beginTransaction(session, cubeName, type)
    }

    fun commit() {
        // If commitTransaction throws, the field stays set, so a following rollback still finds
        // this transaction.
        val current = transaction ?: return
        server!!.commitTransaction(current)
        transaction = null
    }

    fun rollback(error: Throwable) {
        val current = transaction ?: return
        // The field is cleared before the rollback call, so a repeated rollback is a no-op even if
        // this one throws. The finally writes the rollback log in either case.
        transaction = null
        try {
            server!!.rollbackTransaction(current)
        } finally {
            rollbackLog.write(current, error)
        }
    }
}
