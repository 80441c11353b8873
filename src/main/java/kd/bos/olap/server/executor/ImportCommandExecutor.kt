/*
 * Turns an uploaded CSV request body into a cube write command and streams its rows to the server
 * in batches. The init block reads request properties and parses the header row. It splits the
 * columns into leading measures and trailing dimensions, using either the measureSize property or
 * a scan of the header against the cube's measures. IteratorData converts each CSV record into a
 * row array, parsing the measure cells, and pauses after every batch by setting its count to -1.
 * executeCore calls server.write once per batch and resets count, so the same iterator resumes
 * with the next batch.
 */
package kd.bos.olap.server.executor

import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigDecimal

import javax.ws.rs.NotSupportedException

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataSources.SaveCommandInfoV2
import kd.bos.olapServer2.transactions.TransactionTypes

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVRecord
import org.apache.commons.io.input.BOMInputStream

internal class ImportCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) :
    AbstractCommandExecutor(
        currentServer,
        olapAgency
    ) {
    override val command: SaveCommandInfoV2
    private val iteratorData: IteratorData

    override fun getCommandStr(): String = command.toString()

    override fun getAction(): String = "cube:write"

    override val cmdName: String
        get() = "HttpImportCommandExecutor"

    override val transactionType: Int
        get() = TransactionTypes.WriteTransaction.code

    // 返回表头第一个非度量列的位置；全部为度量列时返回 0
    private fun autoScanMeasureSize(headers: Array<String>): Int {
        val measures = server.getCubeMeasures(cubeName).toHashSet()
        var measureSize = 0

        // For headers [amount, qty, region] where amount and qty are cube measures, the loop
        // returns 2 at region. A header whose first column is not a measure yields 0.
        for (i in headers.indices) {
            if (measures.contains(headers[i])) {
                measureSize += 1
            } else {
                return measureSize
            }
        }

        return 0
    }

    override val isSupportedCancel: Boolean
        get() = true
    override val isSupportProfile: Boolean
        get() = true

    override fun executeCore(): String {
        while (iteratorData.hasNext()) {
            // Each write consumes rows until IteratorData reports no more, which happens at the
            // end of the input or at a batch boundary.
            server.write(command, iteratorData, session)
            // Clearing the -1 marker lets hasNext report true again if records remain. Without it
            // the loop would exit after the first batch.
            iteratorData.count = 0
        }

        return "true"
    }


    class IteratorData(
        val records: Iterator<Any>,
        val headers: Array<String>,
        val measureSize: Int
    ) : Iterator<Array<Any?>> {

        private val batchCount: Int = 500_000
        var count: Int = 0

        override fun hasNext(): Boolean {
            // A count of -1 marks a finished batch, so the iterator reads as exhausted even when
            // records are left.
            return records.hasNext() && count != -1
        }

        override fun next(): Array<Any?> {
            val resultArray = arrayOfNulls<Any>(headers.size)
            val record = records.next()
            if (record !is CSVRecord) {
                throw NotSupportedException("import data error,format not support.")
            }
            try {
                for (i in headers.indices) {
                    // Columns are looked up by header name. Because the parser's null string is
                    // empty, an empty field arrives as null.
                    val value = record[headers[i]]
                    resultArray[i] = value

                    // Only the first measureSize columns are converted, and dimension cells stay
                    // as raw strings. A quoted cell keeps its text without the quotes, and the
                    // undefined and ignore markers map to their objects. Anything else must parse
                    // as a BigDecimal.
                    if (i < measureSize) {
                        resultArray[i] = when (value) {
                            null -> null
                            else -> when {
                                value.startsWith("\"") && value.endsWith("\"") -> value.substring(
                                    1,
                                    value.length - 1
                                )
                                value == undefined.toString() -> undefined
                                value == ignoreValue.toString() -> ignoreValue
                                else -> BigDecimal(value)
                            }
                        }
                    }
                }
            } catch (ex: Throwable) {
                // Any parse failure, such as a non-numeric measure cell, is rethrown with the
                // whole record in the message.
                throw NotSupportedException("In wrong format: $record", ex)
            }
            count += 1
            // 每批达到 batchCount 条后暂停迭代，由 executeCore 重置 count 继续下一批
            if (count > 0 && count % batchCount == 0) {
                count = -1
            }
            return resultArray
        }
    }

    init {
        // A missing measureSize property yields -1, which triggers the header scan below.
        val measureSize = olapAgency.request.getProperty("measureSize", "-1").toInt()
        val disallowDynamicData = olapAgency.request.getProperty("disallowDynamicData").toBoolean()
        val disallowInvalidData = olapAgency.request.getProperty("disallowInvalidData").toBoolean()

        val csvFormat = CSVFormat.DEFAULT.withFirstRecordAsHeader().withNullString("")
        val reader = BufferedReader(InputStreamReader(BOMInputStream(olapAgency.request.inputStream), Charsets.UTF_8))


        val parser = csvFormat.parse(reader)
        val saveCmdInfo = SaveCommandInfoV2()
        val headers = parser.headerNames.toTypedArray()
        var parseIndex = measureSize

        if (parseIndex < 0) {
            parseIndex = autoScanMeasureSize(headers)
        }

        headers.forEachIndexed { index, colName ->
            if (index < parseIndex) {
                saveCmdInfo.addMeasures(arrayOf(colName))
            } else {
                saveCmdInfo.addDimensions(arrayOf(colName))
            }
        }

        saveCmdInfo.setDisallowDynamicData(disallowDynamicData)
        saveCmdInfo.setDisallowInvalidData(disallowInvalidData)
        val records = parser.iterator()
        iteratorData = IteratorData(records, headers, saveCmdInfo.measures.size)
        command = saveCmdInfo
    }

}
