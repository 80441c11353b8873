/*
 * Streams requested files as a zip attachment: the request body is read as a JSON list of path
 * strings, the first path names the download, and a FileDownloader built from the server's root
 * and database paths writes every listed file to the response stream.
 */
package kd.bos.olap.server.executor

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths

class DownloadCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"download.v1\"}"
    }

    override fun getAction(): String {
        return "olap:download"
    }

    override val cmdName: String
        get() = "HttpDownloadCommandExecutor"

    override fun executeCore(): String {
        val filePathList = JsonHelper.mapper.readValue(olapAgency.request.inputStream, List::class.java) as List<String>
        // An empty list is rejected because the first entry is needed to name the attachment.
        if (filePathList.isEmpty()){
            throw RuntimeException(Res.HttpDownloadCommandExecutorException_1)
        }
        val file = Paths.toFile(filePathList[0])
        // The name joins the first file's name, an underscore, today's date as yyyy-MM-dd and
        // ".zip".
        val fileName = file.name + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + ".zip"
        olapAgency.response.setProperty("Content-Disposition", "attachment;filename=$fileName")
        FileDownloader.createFileDownloader(currentServer.rootPath, currentServer.databasePath).downloadFiles(filePathList, olapAgency.response.outputStream)
        return "true"
    }
}
