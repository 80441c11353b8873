/*
 * Logs failed transactions as tab-separated lines with the time, cube, version, session and error
 * text.
 */
package kd.bos.olap.log

import java.time.LocalDateTime
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.transactions.Transaction

/**
 * Writes one line per rolled back transaction to databasePath/rollback.log.
 */
class OlapRollbackLogPlugin(databasePath: String, context: OlapWorkspacePluginContext) : OlapWorkspacePlugin(context) {

    override val pluginKey: String
        get() = "OlapRollbackLogPlugin"

    private val logFile = Paths.toFile(databasePath, "rollback.log")

    /**
     * Synchronized so that concurrent rollbacks append whole lines.
     */
    @Synchronized
    fun write(transaction: Transaction, error: Throwable) {
        // The ?. skips mkdirs when the file path has no parent folder.
        logFile.parentFile?.mkdirs()
        // An error with no message is logged by its class name, for example
        // java.lang.NullPointerException.
        logFile.appendText("${LocalDateTime.now()}\tcube=${transaction.cubeName}\tversion=${transaction.version}" +
                "\tsession=${transaction.sessionId}\t${error.message ?: error.javaClass.name}\n")
    }
}
