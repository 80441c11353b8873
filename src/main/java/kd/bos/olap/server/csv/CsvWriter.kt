/*
 * Runs one select command on the OLAP server and streams the result to an output stream as UTF-8
 * CSV, with the header row first. write must run before close. close flushes and releases the
 * printer, then flushes the underlying stream, which stays open for whoever owns it.
 */
package kd.bos.olap.server.csv

import java.io.Closeable
import java.io.OutputStream
import java.io.OutputStreamWriter
import kd.bos.olapServer2.common.ISession
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.server.OlapServer
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.io.output.CloseShieldOutputStream

class CsvWriter(private val command: SelectCommandInfo,
                private val server: OlapServer,
                private val session: ISession,
                private val out: OutputStream) : Closeable {

    private var printer: CSVPrinter? = null

    fun write() {
        val result = server.query(command, session)
        val format = CSVFormat.DEFAULT.builder().setHeader(*result.columns.toTypedArray()).build()
        // the shield keeps close() from closing the response stream
        val csv = CSVPrinter(OutputStreamWriter(CloseShieldOutputStream.wrap(out), Charsets.UTF_8), format)
        printer = csv
        for (row in result.rows) {
            csv.printRecord(*row)
        }
    }

    override fun close() {
        // close(true) flushes before closing. printer is null when write never ran or close
        // already ran, so a second close only flushes out.
        printer?.close(true)
        printer = null
        out.flush()
    }
}
