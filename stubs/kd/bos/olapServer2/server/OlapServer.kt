// Stand-in for the storage engine (kd.bos.olapServer2): a plain in-memory OLAP server standing in for the whole engine.
package kd.bos.olapServer2.server

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.JsonNode
import java.io.File
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kd.bos.olapServer2.backup.RedoTraceInfo
import kd.bos.olapServer2.backup.RedoTraceIterable
import kd.bos.olapServer2.backup.RedoTraceIterableWrapper
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.ISession
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.json
import kd.bos.olapServer2.common.num
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.replication.TimeUtil
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapPluginCollection
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.transactions.Transaction
import kd.bos.olapServer2.transactions.TransactionTypes
import org.slf4j.LoggerFactory

class OlapServerContext {
    var cacheRebuild: Boolean = false
}

class QueryResult(val columns: List<String>, val rows: Iterator<Array<Any?>>)

private const val SEP = "\u0000"
private const val CUBE_FILE = ".cube.json"

// a written value of one cell and measure; key = the members joined by SEP
internal class Redo(val lsn: Long, val tx: Long, val time: Long, val key: String, val measure: String, value: Any?) {
    val value = num(value)
}

internal class Cube(val name: String, val dimensions: List<String>, val measures: List<String>,
                    var version: Long = 0, var lsn: Long = 0,
                    val cells: MutableMap<String, MutableMap<String, Any?>> = LinkedHashMap(),
                    val redo: MutableList<Redo> = ArrayList(),
                    val dynamicCalc: MutableSet<String> = LinkedHashSet(),
                    val dynamicCalcAndStore: MutableSet<String> = LinkedHashSet(),
                    val sandboxes: MutableMap<String, Cube> = LinkedHashMap()) {
    init {
        cells.values.forEach { it.replaceAll { _, v -> num(v) } }
    }

    fun dim(name: String) = dimensions.indexOf(name).takeIf { it >= 0 } ?: throw RuntimeException("Dimension not found: $name")

    fun measure(name: String) {
        if (name !in measures) throw RuntimeException("Measure not found: $name")
    }

    fun copy() = Cube(name, dimensions, measures, version, lsn, cells.mapValuesTo(LinkedHashMap()) { LinkedHashMap(it.value) },
            ArrayList(redo), LinkedHashSet(dynamicCalc), LinkedHashSet(dynamicCalcAndStore))

    fun matcher(filter: Map<String, List<String>>): (String) -> Boolean {
        val f = filter.map { (d, members) -> dim(d) to members.toHashSet() }
        return { key -> key.split(SEP).let { m -> f.all { (i, s) -> m[i] in s } } }
    }
}

@JsonIgnoreProperties("cubeName", "cancelled")
internal class RunningTask(val cubeName: String, val partitionId: Int, val taskId: Long, val sessionId: Long, val type: String) {
    @Volatile
    var cancelled = false
}

class OlapServer(val databasePath: String, autoStart: Boolean, gcTime: Long, val replicationContext: ReplicationContext) {
    val plugins: OlapPluginCollection = OlapWorkspacePluginContext(this).plugins
    val isNoneNode: Boolean = false
    val isMaster: Boolean = true
    private val cubes = ConcurrentHashMap<String, Cube>()
    private val open = ConcurrentHashMap<Long, Transaction>()
    private val tasks = ConcurrentHashMap<Long, RunningTask>()
    private val taskIds = AtomicLong()

    fun start() {
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            UnhandledExceptionEventArgs.unhandledException.raise(t, UnhandledExceptionEventArgs(e))
        }
        File(databasePath).listFiles()?.filter { it.name.endsWith(CUBE_FILE) }?.forEach { f ->
            val cube = json.readValue(f, Cube::class.java)
            cubes[cube.name] = cube
        }
    }

    fun close() {
        plugins.all.forEach { it.close() }
        cubes.values.forEach { c -> synchronized(c) { File(databasePath, c.name + CUBE_FILE).outputStream().use { json.writeValue(it, c) } } }
    }

    fun cleanDSCacheFolder() {
        File(databasePath, "dscache").deleteRecursively()
    }

    private fun cube(name: String) = cubes[name] ?: throw RuntimeException("Cube not found: $name")

    private fun tx(session: ISession) = open[session.id] ?: throw RuntimeException("No open transaction in session ${session.id}")

    // the transaction's cube, or its sandbox named by the session
    private fun target(session: ISession): Cube {
        val cube = cube(tx(session).cubeName)
        return session.sandBoxIdentity?.let { synchronized(cube) { cube.sandboxes[it] } ?: throw RuntimeException("Sandbox not found: $it") } ?: cube
    }

    fun beginTransaction(session: ISession, cubeName: String, type: TransactionTypes): Transaction {
        val cube = cubes[cubeName]
        val version = if (cube == null) 0 else synchronized(cube) {
            if (type == TransactionTypes.WriteTransaction || type == TransactionTypes.MetadataTransaction) ++cube.version else cube.version
        }
        return Transaction(cubeName, type, version, session.id).also { open[session.id] = it }
    }

    fun commitTransaction(transaction: Transaction) {
        transaction.undo.clear()
        open.remove(transaction.sessionId, transaction)
    }

    fun rollbackTransaction(transaction: Transaction) {
        transaction.undo.entries.groupBy { it.key.first }.forEach { (cube, changes) ->
            synchronized(cube) {
                changes.forEach { (k, old) -> if (old == null) cube.cells.remove(k.second) else cube.cells[k.second] = LinkedHashMap(old) }
                cube.redo.removeIf { it.tx == transaction.version }
            }
        }
        commitTransaction(transaction)
    }

    fun updateMetadata(command: MetadataCommandInfo, session: ISession) {
        val name = command.name
        if (command.metadataType == MetadataTypes.Cube) {
            if (command.action == CommandTypes.create) {
                // version 1 is the creation itself, so the first write takes 2
                if (cubes.putIfAbsent(name, Cube(name, command.dimensions, command.measures, 1)) != null) {
                    throw RuntimeException("Cube already exists: $name")
                }
            } else {
                cubes.remove(name) ?: throw RuntimeException("Cube not found: $name")
                File(databasePath, name + CUBE_FILE).delete()
            }
        } else {
            val cube = cube(tx(session).cubeName)
            val done = synchronized(cube) {
                if (command.action == CommandTypes.create) cube.sandboxes.putIfAbsent(name, cube.copy()) == null
                else cube.sandboxes.remove(name) != null
            }
            if (!done) throw RuntimeException("Sandbox ${if (command.action == CommandTypes.create) "already exists" else "not found"}: $name")
        }
    }

    fun getCubeMeasures(cubeName: String): List<String> = cube(cubeName).measures

    // runs body as a registered task; the function given to body throws once the task is cancelled
    private fun <T> task(transaction: Transaction, type: String, body: (() -> Unit) -> T): T {
        val task = RunningTask(transaction.cubeName, 0, taskIds.incrementAndGet(), transaction.sessionId, type)
        tasks[task.taskId] = task
        try {
            return body { if (task.cancelled) throw RuntimeException("The task has been cancelled.") }
        } finally {
            tasks.remove(task.taskId)
        }
    }

    private fun put(cube: Cube, transaction: Transaction, key: String, measure: String, value: Any?) {
        if (value === ignoreValue) return
        val stored = if (value === undefined) null else value
        synchronized(cube) {
            val k = cube to key
            if (!transaction.undo.containsKey(k)) transaction.undo[k] = cube.cells[key]?.let { LinkedHashMap(it) }
            val cell = cube.cells.getOrPut(key) { LinkedHashMap() }
            if (stored == null) cell.remove(measure) else cell[measure] = stored
            if (cell.isEmpty()) cube.cells.remove(key)
            cube.redo.add(Redo(++cube.lsn, transaction.version, System.currentTimeMillis(), key, measure, stored))
        }
    }

    fun write(command: SaveCommandInfoV2, data: Iterator<Array<Any?>>, session: ISession) {
        val transaction = tx(session)
        val cube = target(session)
        command.measures.forEach { cube.measure(it) }
        command.dimensions.forEach { cube.dim(it) }
        val columns = cube.dimensions.map { d ->
            val i = command.dimensions.indexOf(d)
            if (i < 0) throw RuntimeException("Dimension missing in the write: $d")
            command.measures.size + i
        }
        task(transaction, "write") { check ->
            data.forEach { row ->
                check()
                val key = columns.joinToString(SEP) { i -> row[i]?.toString() ?: throw RuntimeException("Empty member in row: ${row.toList()}") }
                command.measures.forEachIndexed { i, m -> put(cube, transaction, key, m, row[i]) }
            }
        }
    }

    // header gets the columns and the number of dimension columns; row gets members then values
    private fun select(command: SelectCommandInfo, session: ISession, header: (List<String>, Int) -> Unit, row: (Array<Any?>) -> Unit) {
        val transaction = tx(session)
        val cube = target(session)
        val dims = command.dimensions.ifEmpty { cube.dimensions }.map { cube.dim(it) }
        val measures = command.measures.ifEmpty { cube.measures }.onEach { cube.measure(it) }
        val match = cube.matcher(command.filter)
        val hits = synchronized(cube) {
            cube.cells.filter { (k, v) -> measures.any { v[it] != null } && match(k) }.map { (k, v) -> k.split(SEP) to LinkedHashMap(v) }
        }
        header(dims.map { cube.dimensions[it] } + measures, dims.size)
        task(transaction, "query") { check ->
            hits.forEach { (members, values) ->
                check()
                row((dims.map { members[it] } + measures.map { values[it] }).toTypedArray())
            }
        }
    }

    fun queryStream(command: SelectCommandInfo, session: ISession, out: OutputStream) {
        val writer = OutputStreamWriter(out, Charsets.UTF_8)
        var dimCount = 0
        select(command, session, { columns, n ->
            dimCount = n
            writer.write(columns.joinToString(",", postfix = "\n") { csv(it) })
        }, { row ->
            writer.write(row.withIndex().joinToString(",", postfix = "\n") { (i, v) -> csv(if (i < dimCount) v as String else text(v)) })
        })
        writer.flush()
    }

    // a text value is written quoted, as the CSV import reads text measures
    private fun text(value: Any?) = when (value) {
        null -> ""
        is String -> "\"$value\""
        is BigDecimal -> value.toPlainString()
        else -> value.toString()
    }

    private fun csv(s: String) = if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    fun query(command: SelectCommandInfo, session: ISession): QueryResult {
        var columns = emptyList<String>()
        val rows = ArrayList<Array<Any?>>()
        select(command, session, { c, _ -> columns = c }, { rows.add(it) })
        return QueryResult(columns, rows.iterator())
    }

    fun computing(command: ComputingCommandInfo, session: ISession) {
        val transaction = tx(session)
        val cube = target(session)
        cube.measure(command.measure)
        val match = cube.matcher(command.filter)
        val value = num(command.value)
        val keys = synchronized(cube) { cube.cells.keys.filter(match) }
        task(transaction, "computing") { check ->
            keys.forEach {
                check()
                put(cube, transaction, it, command.measure, value)
            }
        }
    }

    fun executeFunction(command: FunctionCommandInfo, session: ISession): ImmutablePropertyBag {
        val context = plugins.context
        val executor = context.getFunctionExecutor(command.name) ?: throw RuntimeException("Function not found: ${command.name}")
        val cubeName = tx(session).cubeName
        return executor.execute(context, if (cubeName.isEmpty()) null else CubeWorkspacePluginContext(cubeName),
                ImmutablePropertyBag(LinkedHashMap(command.parameters)))
    }

    fun backup(command: BackupCommandInfo, session: ISession, out: OutputStream) {
        val cube = target(session)
        json.writeValue(out, synchronized(cube) { json.valueToTree<JsonNode>(cube) })
    }

    fun backupOlap(type: BackupType, then: () -> Unit) {
        val folder = File(databasePath, "backup")
        folder.mkdirs()
        val file = File(folder, "$type-${SimpleDateFormat("yyyyMMddHHmmss").format(Date())}.backup")
        val all = cubes.values.associate { c -> c.name to synchronized(c) { json.valueToTree<JsonNode>(c) } }
        file.outputStream().use { json.writeValue(it, all) }
        then()
    }

    fun cleanReplicationBackupFiles(days: Int) {
        val limit = System.currentTimeMillis() - days * 86_400_000L
        File(databasePath, "backup").listFiles()?.filter { it.isFile && it.lastModified() < limit }?.forEach { it.delete() }
    }

    fun executeBenchmarkTask() {
        val name = "benchmark-${System.nanoTime()}"
        val session = object : ISession {
            override val id = -System.nanoTime()
            override var sandBoxIdentity: String? = null
        }
        cubes[name] = Cube(name, listOf("a", "b"), listOf("m"))
        try {
            val start = System.currentTimeMillis()
            val command = SaveCommandInfoV2()
            command.addMeasures(arrayOf("m"))
            command.addDimensions(arrayOf("a", "b"))
            var transaction = beginTransaction(session, name, TransactionTypes.WriteTransaction)
            write(command, (0 until 10_000).asSequence().map { arrayOf<Any?>(BigDecimal(it), "a${it % 100}", "b${it / 100}") }.iterator(), session)
            commitTransaction(transaction)
            val written = System.currentTimeMillis()
            transaction = beginTransaction(session, name, TransactionTypes.ReadOnlyTransaction)
            queryStream(SelectCommandInfo(), session, OutputStream.nullOutputStream())
            commitTransaction(transaction)
            logger.info("Benchmark: wrote 10000 cells in {} ms, read them in {} ms", written - start, System.currentTimeMillis() - written)
        } finally {
            cubes.remove(name)
            open.remove(session.id)
        }
    }

    fun getCubeTasks(cubeName: String): String {
        cube(cubeName)
        return json.writeValueAsString(tasks.values.filter { it.cubeName == cubeName }.sortedBy { it.taskId })
    }

    fun cancelCubeTasks(cubeName: String) {
        cube(cubeName)
        tasks.values.filter { it.cubeName == cubeName }.forEach { it.cancelled = true }
    }

    fun cancelSingleTask(cubeName: String, partitionId: Int, taskId: Long) {
        cube(cubeName)
        tasks[taskId]?.takeIf { it.cubeName == cubeName && it.partitionId == partitionId }?.cancelled = true
    }

    fun cancelSessionTasks(sessionId: Long) {
        tasks.values.filter { it.sessionId == sessionId }.forEach { it.cancelled = true }
    }

    fun exchangeDCAndDCS(session: ISession, cubeName: String, toDynamicCalc: List<String>, toDynamicCalcAndStore: List<String>) {
        val cube = cube(cubeName)
        (toDynamicCalc + toDynamicCalcAndStore).forEach { cube.dim(it) }
        synchronized(cube) {
            cube.dynamicCalcAndStore.removeAll(toDynamicCalc.toSet())
            cube.dynamicCalc.addAll(toDynamicCalc)
            cube.dynamicCalc.removeAll(toDynamicCalcAndStore.toSet())
            cube.dynamicCalcAndStore.addAll(toDynamicCalcAndStore)
        }
    }

    fun getDynamicCalcDimensions(cubeName: String): String {
        val cube = cube(cubeName)
        return synchronized(cube) {
            json.writeValueAsString(mapOf("dynamicCalcDimensions" to cube.dynamicCalc, "dynamicCalcAndStoreDimensions" to cube.dynamicCalcAndStore))
        }
    }

    fun getRedoTraceInfo(cubeName: String, cellKey: Map<String, String>, measureName: String, token: Long?, deadline: LocalDateTime): RedoTraceIterableWrapper {
        val cube = cube(cubeName)
        cube.measure(measureName)
        val key = cube.dimensions.joinToString(SEP) { cellKey[it] ?: throw RuntimeException("The cell key has no member of dimension $it.") }
        val last = deadline.atZone(ZoneId.systemDefault()).toEpochSecond()
        val entries = synchronized(cube) {
            cube.redo.filter { it.key == key && it.measure == measureName && it.time / 1000 <= last && (token == null || it.lsn < token) }
        }.sortedByDescending { it.lsn }
        return RedoTraceIterableWrapper(cubeName, RedoTraceIterable(entries.map {
            it.time to RedoTraceInfo(it.lsn, it.tx, TimeUtil.toDateString(it.time, TimeUtil.timeSdf), it.value)
        }))
    }

    companion object {
        private val logger = LoggerFactory.getLogger(OlapServer::class.java)
    }
}
