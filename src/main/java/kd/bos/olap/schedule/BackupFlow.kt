/*
 * Runs one scheduled backup for a crontab rule and logs its start, end or failure to the backupLog
 * logger.
 */
package kd.bos.olap.schedule

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olapServer2.replication.BackupType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BackupFlow(private val server: HttpOlapServer, private val rule: CrontabJobContainer.Rule) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger("backupLog")
    }

    fun run() {
        val backupType = rule.backupType
        logger.info("backup job ${rule.name} ($backupType) started")
        try {
            val olapServer = server.olapServer
            // For Total and LockTotal backups, the lambda passes the cleanReplicationBackupDay
            // setting, read at run time, to cleanReplicationBackupFiles.
            olapServer.backupOlap(backupType) {
                if (backupType == BackupType.Total || backupType == BackupType.LockTotal) {
                    olapServer.cleanReplicationBackupFiles(server.configItems.cleanReplicationBackupDay)
                }
            }
            logger.info("backup job ${rule.name} ($backupType) ended")
        } catch (t: Throwable) {
            logger.error("backup job ${rule.name} ($backupType) failed", t)
        }
    }
}
