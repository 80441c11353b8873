/*
 * Lists a directory for the download view: a FileDownloader built from the server's root and
 * database paths returns the entries under the requested directory, and they are serialized to
 * JSON as the reply. It reports the same command text and action as the download request.
 * FileItemInfo is a tree node carrying a label, a path, a lazy-load flag, child nodes and HTML
 * tags for modification time and size.
 */
package kd.bos.olap.server.executor

import java.text.DecimalFormat

import kd.bos.olap.server.FileDownloader
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.replication.TimeUtil

/**
 * 获取文件树的请求
 */
class FileTreeCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"download.v1\"}"
    }

    override fun getAction(): String {
        return "olap:download"
    }

    override val cmdName: String
        get() = "HttpFileTreeCommandExecutor"

    override fun executeCore(): String {
        val directory = olapAgency.request.getProperty("directory")
        val iterator = FileDownloader.createFileDownloader(currentServer.rootPath, currentServer.databasePath).getFiles(directory)
        return JsonHelper.mapper.writeValueAsString(iterator)
    }

    class FileItemInfo {
        val text: String

        val path: String

        val lazyLoad: Boolean

        val tags: Array<String>

        val nodes: Array<String>

        constructor(text: String, path: String, lazyLoad: Boolean, modifyTime: Long, fileSize: Long, nodes: Array<String> = arrayOf()) {
            this.text = text
            this.path = path
            this.lazyLoad = lazyLoad
            // Tags appear only when the time or the size is nonzero; a zero size alongside a real
            // time shows as "0B".
            tags = if (modifyTime != 0L || fileSize != 0L){
                val modifyTimeText = TimeUtil.timeSdf.format(modifyTime)
                arrayOf(
                        styleSpan("修改时间", modifyTimeText), styleSpan("大小", if (fileSize == 0L) "0B" else readableFileSize(fileSize))
                )
            }else{
                emptyArray()
            }
            this.nodes = nodes
        }

        companion object {

            private fun styleSpan(title: String, content: String): String {
                return "<span title='$title:$content'>$content</span>"
            }

            private fun readableFileSize(size: Long): String {
                if (size <= 0L) {
                    return "0"
                } else {
                    val units = arrayOf("B", "K", "M", "G", "T")
                    // digitGroups is the power of 1024 at or below size: 1536 gives
                    // log10(1536)/log10(1024) ≈ 1.06, so 1, and 1536/1024 prints as "1.5K".
                    val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
                    val format = DecimalFormat("#,##0.##")
                    return format.format(size.toDouble() / Math.pow(1024.0, digitGroups.toDouble())) + units[digitGroups]
                }
            }
        }
    }
}
