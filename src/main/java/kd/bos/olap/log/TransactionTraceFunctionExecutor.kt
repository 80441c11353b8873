/*
 * Answers a plugin query for the change history of one cube cell and measure, one page at a time.
 * execute first checks and parses the request parameters, then asks OlapServer for redo traces
 * starting at the token and bounded by the deadline time, and keeps at most limit of them. Those
 * traces are matched to transaction log records read through OlapTransactionLogPlugin, and the
 * merged history is written out as JSON. The response also carries the storage name, the deadline
 * the iterator actually reached, and a token for requesting the next page.
 */
package kd.bos.olap.log

import com.fasterxml.jackson.databind.ObjectMapper
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.backup.RedoTraceInfo
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.server.OlapServer
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class TransactionTraceFunctionExecutor(private val olapServer: OlapServer) : PluginFunctionExecutor() {

    override fun getName(): String {
        return "queryTransactionTraceInfo"
    }

    override fun getDescription(): String {
        return Res.TransactionTraceFunctionExecutorDescription
    }

    override fun execute(olapContext: OlapWorkspacePluginContext,
                         cubeContext: CubeWorkspacePluginContext?,
                         parameters: ImmutablePropertyBag): ImmutablePropertyBag {

        val result = PropertyBag()
        // A cube context with a cube name is required, and this is checked before any parameter is
        // parsed.
        val cubeName = cubeContext?.cubeName ?: throw Res.getNullPointerException(Res.CubeNameEmptyException)

        // get all parameter
        val token = getNextToken(parameters)
        // Parameters are parsed in this order, so when several are invalid the cell key error is
        // reported before the limit, deadline and measure errors.
        val cellKey = getCellKey(parameters)
        val limit = getLimit(parameters)
        val deadlineTime: LocalDateTime = getDeadlineTime(parameters)
        val measureName = getMeasureName(parameters)

        val redoTraceIterableWrapper = olapServer.getRedoTraceInfo(cubeName, cellKey, measureName,
                token, deadlineTime)
        val iterator = redoTraceIterableWrapper.iterable.iterator()
        // take at most limit records
        var count = 0
        val redoTraces = ArrayList<RedoTraceInfo>()
        // Checking count before hasNext means the iterator never advances past the page. With
        // limit 0 nothing is taken, and the response has an empty history and an empty token.
        while (count < limit && iterator.hasNext()) {
            count++
            redoTraces.add(iterator.next())
        }

        result.set(result_currentStorage, redoTraceIterableWrapper.storageName)
        // This is read after the loop, so it reflects how far the iterator got. The value is in
        // milliseconds and is truncated to whole seconds, so 5999 becomes 5, then formatted in the
        // system default zone. If it is null, an empty string is returned.
        val time = iterator.currentDeadlineTime
        val realDeadlineTime = if (time != null) {
            Instant.ofEpochSecond(time / 1000).atZone(ZoneId.systemDefault())
                    .toLocalDateTime().format(dateFormat)
        } else {
            ""
        }
        result.set(result_realDeadlineTime, realDeadlineTime)
        // redoRecord is empty
        if (redoTraces.isEmpty()) {
            // An empty array serializes to "[]", so callers always receive a JSON array.
            result.set(result_history, mapper.writeValueAsString(emptyArray<TransactionTraceInfo>()))
            result.set(result_nextToken, "")
            return result
        }
        // This lookup is reached only when there are traces. The cast requires the transaction log
        // plugin to be registered on the workspace.
        val plugin = olapContext.plugins.tryGet(OlapTransactionLogPlugin.getPluginKey()) as OlapTransactionLogPlugin

        val history = getHistoryRecords(plugin, cubeName, redoTraces.toTypedArray())
        result.set(result_history, mapper.writeValueAsString(history))
        // When history has fewer entries than limit, the page is treated as the last one and the
        // token is empty. Otherwise the lsn of the last trace becomes the token. For example,
        // limit 10 with 10 traces yields the tenth trace's lsn.
        result.set(result_nextToken, if (history.size < limit) "" else redoTraces.last().lsn.toString())
        return result
    }

    private fun getHistoryRecords(plugin: OlapTransactionLogPlugin, cubeName: String,
                                  redoTraces: Array<RedoTraceInfo>): List<TransactionTraceInfo> {

        // Records are paired with traces by position, so the i-th record belongs to redoTraces[i].
        val transactionIds = redoTraces.map { it.transactionId }
        val records = plugin.readRecords(cubeName, transactionIds.toTypedArray())

        return records.mapIndexed { i, commandLogRecordEntity ->
            if (commandLogRecordEntity != null) {

                val transactionTime = commandLogRecordEntity.time
                // The log record's time is in milliseconds and takes precedence. If it is null,
                // the trace's own time string is used as it stands.
                val ldt = if (transactionTime == null) {
                    redoTraces[i].time
                } else {
                    Instant.ofEpochSecond(transactionTime / 1000).atZone(ZoneId.systemDefault())
                            .toLocalDateTime().format(dateFormat)
                }

                TransactionTraceInfo(commandLogRecordEntity.id,
                        if (commandLogRecordEntity.traceId == -1L) null else commandLogRecordEntity.traceId,
                        ldt, redoTraces[i].value)
            } else {
                // When no log record exists, the entry is built only from the trace, with no trace
                // id.
                TransactionTraceInfo(redoTraces[i].transactionId, null,
                        redoTraces[i].time,
                        redoTraces[i].value)
            }
        }
    }

    private fun getCellKey(parameters: ImmutablePropertyBag): Map<String, String> {
        // The parameter must be present as a string, and an empty string is rejected.
        val str = parameters.get(param_cellKey) as String
        if (str.isEmpty()) {
            throw Res.getNullPointerException(Res.TransactionTraceCellKeyNullException)
        }
        try {
            // The value must be a JSON object. Any parse failure is replaced by the cell key
            // format exception.
            return JsonHelper.mapper.readValue(str, HashMap::class.java) as HashMap<String, String>
        } catch (e: Exception) {
            throw Res.getRuntimeException(Res.TransactionTraceCellKeyFormatException)
        }
    }

    private fun getMeasureName(parameters: ImmutablePropertyBag): String {
        val str = parameters.get(param_measureName) as String
        if (str.isEmpty()) {
            throw Res.getNullPointerException(Res.TransactionTraceMeasureNameNullException)
        }
        return str
    }

    private fun getDeadlineTime(parameters: ImmutablePropertyBag): LocalDateTime {
        val str = parameters.get(param_deadlineTime) as String
        if (str.isEmpty()) {
            throw Res.getNullPointerException(Res.TransactionTraceDeadlineTimeNullException)
        }
        return parseLocalDateTime(str) ?:
                throw Res.getRuntimeException(Res.TransactionTraceDeadlineTimeFormatException)
    }

    private fun getLimit(parameters: ImmutablePropertyBag): Int {
        val str = parameters.get(param_limit) as String
        // An empty or non-numeric value falls back to 10. The accepted range is 0 to 1000
        // inclusive, so "abc" gives 10 and 1001 is rejected.
        val limit = str.toIntOrNull() ?: 10
        if (limit !in 0..1000) {
            throw Res.getRuntimeException(Res.TransactionTraceLimitRangeException, limit, 0, 1000)
        }
        return limit
    }

    private fun getNextToken(parameters: ImmutablePropertyBag): Long? {
        // An empty or non-numeric token becomes null.
        return (parameters.get(param_nextToken) as String).toLongOrNull()
    }

    private fun parseLocalDateTime(str: String): LocalDateTime? {
        return try {
            // Only the exact pattern yyyy-MM-dd HH:mm:ss is accepted. Any other text yields null,
            // which getDeadlineTime turns into a format exception.
            LocalDateTime.parse(str, dateFormat)
        } catch (e: DateTimeParseException) {
            null
        }
    }

    override fun getFunctionInfo(): FunctionInfo {
        // The parameter and result names declared here must stay in step with the companion
        // constants that execute reads and writes.
        return FunctionInfo(getName(), getDescription(), false).
                addParameter(FunctionInfo.ParameterItem(param_cellKey, Res.TransactionTraceParam_1, "string", true, false)).
                addParameter(FunctionInfo.ParameterItem(param_measureName, Res.TransactionTraceParam_5, "string", true, false)).
                addParameter(FunctionInfo.ParameterItem(param_nextToken, Res.TransactionTraceParam_2, "long", false, false)).
                addParameter(FunctionInfo.ParameterItem(param_deadlineTime, Res.TransactionTraceParam_3, "string", true, false)).
                addParameter(FunctionInfo.ParameterItem(param_limit, Res.TransactionTraceParam_4, "int", true, false)).
                addResult(FunctionInfo.ResultItem(result_history, null, "json")).
                addResult(FunctionInfo.ResultItem(result_currentStorage, null, "string")).
                addResult(FunctionInfo.ResultItem(result_nextToken, null, "string")).
                addResult(FunctionInfo.ResultItem(result_realDeadlineTime, null, "string"))
    }

    companion object {
        private const val param_limit = "limit"
        private const val param_deadlineTime = "deadlineTime"
        private const val param_nextToken = "nextToken"
        private const val param_cellKey = "cellKey"
        private const val param_measureName = "measureName"

        private const val result_history = "history"
        /**
         * This is the same string as param_nextToken, so the returned token can be sent back
         * unchanged as the next request's parameter.
         */
        private const val result_nextToken = "nextToken"
        private const val result_currentStorage = "currentStorage"
        private const val result_realDeadlineTime = "realDeadlineTime"

        /**
         * The same pattern is used to parse the deadline parameter and to format every time in the
         * output, so returned times can be passed back as a deadline.
         */
        private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val mapper = ObjectMapper()
    }
}
