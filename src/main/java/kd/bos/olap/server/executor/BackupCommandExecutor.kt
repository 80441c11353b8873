/*
 * Writes a cube backup either straight into the HTTP response as a file download or to an SMB
 * share, chosen by the runtime type of the command's target. On the SMB path the backup is first
 * written to a local temp file and only then copied to the share, so nothing is written remotely
 * unless server.backup finished without throwing. The work runs as a read-only transaction and
 * declares cancel support to the base executor.
 */
package kd.bos.olap.server.executor

import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileOutputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.SMBBackupFile
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

class BackupCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return command.toString()
    }

    override fun getAction(): String {
        return "cube:backup"
    }

    override val cmdName: String
        get() = "HttpBackupCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val command: BackupCommandInfo
        get() = super.command as BackupCommandInfo

    override val transactionType: Int
        get() = TransactionTypes.ReadOnlyTransaction.code

    override fun executeCore(): String {
        // The name is built once, so the download header and the SMB path carry the same
        // timestamp.
        val fileName = getFileName(cubeName)
        val target = command.target
        if (target is DirectFile) {
            olapAgency.response.setProperty("Content-Disposition", "attachment;filename=$fileName")
            server.backup(command, session, olapAgency.response.outputStream)
        } else if (target is SMBBackupFile) {
            // The user name and password go apart from the URL (as its user info would read), so
            // no character in them changes how the URL is split.
            val smbAuth = NtlmPasswordAuthentication("${target.userName}:${target.password}")
            val smbFile = SmbFile("smb://${target.url}/$fileName", smbAuth)
            // Records whether this call created the remote file, so that on failure only a file it
            // made itself is deleted and a file that already existed is not removed.
            var delWhenError = false
            if (!smbFile.exists()) {
                smbFile.createNewFile()
                delWhenError = true
            }

            val tempFile = ITempFolder.createTempFile(javaClass.simpleName, ".tmp")
            try {
                FileOutputStream(tempFile).use { tempOutputStream -> server.backup(command, session, tempOutputStream) }
                FileInputStream(tempFile).use { tempInputStream ->
                    SmbFileOutputStream(smbFile).use { sfos ->
                        val buffer = ByteArray(4096)
                        // read returns -1 at end of stream, which ends the loop; each pass writes
                        // only the bytes actually read into the buffer.
                        var size = tempInputStream.read(buffer)
                        while (size >= 0) {
                            sfos.write(buffer, 0, size)
                            size = tempInputStream.read(buffer)
                        }
                    }
                }
            } catch (ex: Exception) {
                if (delWhenError) {
                    smbFile.delete()
                }
                throw ex
            } finally {
                // Runs on success and on failure, so the local temp file is always removed.
                tempFile.delete()
            }
        } else {
            // Any other target type fails here, with its simple class name as the message.
            throw RuntimeException(target::class.java.simpleName)
        }
        return "true"
    }

    companion object {
        /**
         * A new SimpleDateFormat is made on each call, since that class holds mutable state and is
         * not safe to share across threads. For cube "sales" the result is "sales-", then 14
         * digits of local year, month, day, hour, minute and second, then ".backup".
         */
        fun getFileName(cubeName: String): String {
            val format = SimpleDateFormat("yyyyMMddHHmmss")
            val timeStr = format.format(Date())
            return "$cubeName-$timeStr.backup"
        }
    }
}
