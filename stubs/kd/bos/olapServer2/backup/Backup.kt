// Stand-in for the storage engine (kd.bos.olapServer2): backup targets and the redo trace of a cell.
package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(JsonSubTypes.Type(DirectFile::class, name = "DirectFile"),
        JsonSubTypes.Type(SMBBackupFile::class, name = "SMBBackupFile"))
abstract class BackupFile

class DirectFile : BackupFile()

class SMBBackupFile : BackupFile() {
    var url: String = ""
    var userName: String = ""
    // read from the request, never printed into logs
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    var password: String = ""
}

class RedoTraceInfo(val lsn: Long, val transactionId: Long, val time: String, val value: Any?)

class RedoTraceIterableWrapper(val storageName: String, val iterable: RedoTraceIterable)

// entries paired with their time in ms, newest first
class RedoTraceIterable internal constructor(private val entries: List<Pair<Long, RedoTraceInfo>>) : Iterable<RedoTraceInfo> {
    override fun iterator() = RedoTraceIterator(entries.iterator())
}

class RedoTraceIterator internal constructor(private val entries: Iterator<Pair<Long, RedoTraceInfo>>) : Iterator<RedoTraceInfo> {
    var currentDeadlineTime: Long? = null
        private set

    override fun hasNext() = entries.hasNext()

    override fun next(): RedoTraceInfo {
        val (time, info) = entries.next()
        currentDeadlineTime = time
        return info
    }
}
