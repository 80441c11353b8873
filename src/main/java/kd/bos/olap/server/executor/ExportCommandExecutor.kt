/*
 * Writes a multidimensional report export as CSV straight to the response stream, using the
 * request's command cast to ExportCommandInfo. The command can be cancelled and profiled, and its
 * text form is the command's toString.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.csv.CsvWriter
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.dataSources.ExportCommandInfo

/**
 * 导出多维报表的请求
 */
class ExportCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:query"
    }

    override val command: ExportCommandInfo
        get() = super.command as ExportCommandInfo

    override val cmdName: String
        get() = "HttpExportCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val isSupportProfile: Boolean
        get() = true

    override fun executeCore(): String {
        // use closes the writer after write returns or throws.
        CsvWriter(command, server, session, olapAgency.response.outputStream).use { writer -> writer.write() }
        return "true"
    }
}
