/*
 * Keeps an append-only log of transaction commands for each cube, as JSON lines, and reads records
 * back by transaction id. Construction registers a TransactionTraceFunctionExecutor for the server
 * with the plugin context. write and readRecords are both synchronized on the plugin, so a read
 * through this instance never sees a half-written line from it.
 */
package kd.bos.olap.log

import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * Appends one JSON line per logged transaction to databasePath/transactionLog/<cube>.log.
 */
class OlapTransactionLogPlugin(databasePath: String, context: OlapWorkspacePluginContext, server: OlapServer) : OlapWorkspacePlugin(context) {

    companion object {
        /**
         * Usable without an instance; pluginKey returns the same text.
         */
        fun getPluginKey(): String {
            return "OlapTransactionLogPlugin"
        }
    }

    override val pluginKey: String
        get() = getPluginKey()

    private val logFolder = Paths.toFile(databasePath, "transactionLog")

    init {
        context.registerFunctionExecutor(TransactionTraceFunctionExecutor(server))
    }

    @Synchronized
    fun write(cubeName: String, version: Long, traceId: Long, command: Any) {
        logFolder.mkdirs()
        // The version becomes the record id, the time is the write time in epoch milliseconds, and
        // the command is stored as its toString text.
        val record = TransactionLogRecord(version, traceId, System.currentTimeMillis(), command.toString())
        // Each record is one JSON line ending in a newline, which is what readRecords splits on.
        Paths.toFile(logFolder, "$cubeName.log").appendText(JsonHelper.mapper.writeValueAsString(record) + "\n")
    }

    @Synchronized
    fun readRecords(cubeName: String, ids: Array<Long>): List<TransactionLogRecord?> {
        val file = Paths.toFile(logFolder, "$cubeName.log")
        // A later record of the same id replaces an earlier one.
        val records = if (file.exists()) {
            // Blank lines are skipped, and the whole file is parsed on every call, so the cost
            // grows with the log.
            file.readLines().filter { it.isNotBlank() }
                    .map { JsonHelper.mapper.readValue(it, TransactionLogRecord::class.java) }
                    .associateBy { it.id }
        } else {
            emptyMap()
        }
        // The result matches ids position by position. An id with no record, or any id when the
        // file is missing, gives null; for example, ids [5, 9] with only 5 logged give [record 5,
        // null].
        return ids.map { records[it] }
    }
}

data class TransactionLogRecord(val id: Long, val traceId: Long, val time: Long?, val command: String)
