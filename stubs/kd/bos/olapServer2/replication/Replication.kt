// Stand-in for the storage engine (kd.bos.olapServer2): replication settings, backup types and time formats.
package kd.bos.olapServer2.replication

import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import org.slf4j.LoggerFactory

class ReplicationContext(val webPort: Int, val rootPath: String, val proxyToken: () -> String, val isAutoMasterNode: Boolean) {
    private val digest = MessageDigest.getInstance("MD5")

    fun update(value: Byte) {
        digest.update(value)
    }

    fun update(value: ByteArray) {
        digest.update(value)
    }

    fun initLockTotalBackup() {
        val folder = File(rootPath, "replication")
        folder.mkdirs()
        LoggerFactory.getLogger(ReplicationContext::class.java).info("Lock total backup ready in {}", folder.absolutePath)
    }
}

enum class BackupType { Total, LockTotal, Increment }

object RecoveryFiles {
    fun getOrCreatePath(redoPath: String, create: Boolean): String {
        val folder = File(redoPath, "recovery")
        if (create) folder.mkdirs()
        return folder.path
    }
}

object TimeUtil {
    val timeSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun toDateString(time: Long, sdf: SimpleDateFormat): String = synchronized(sdf) { sdf.format(Date(time)) }
}
