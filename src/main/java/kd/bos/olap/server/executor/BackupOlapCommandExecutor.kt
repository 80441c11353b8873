/*
 * Runs a whole-server backup of the kind named by the request's backupType property and, for the
 * two total kinds, clears old replication backup files afterwards.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.replication.BackupType

class BackupOlapCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    private val backupType = olapAgency.request.getProperty("backupType")

    override fun getCommandStr(): String {
        return "{\"type\":\"backupOlap.v1\",\"backupType\":\"$backupType\"}"
    }

    override fun getAction(): String {
        return "olap:backup"
    }

    override val isSupportedCancel: Boolean
        get() = true

    override fun executeCore(): String {
        // An empty property stops here with an error from Res; a non-empty name that matches no
        // BackupType constant makes valueOf on the next line throw IllegalArgumentException.
        if (backupType.isEmpty()) throw Res.getRuntimeException("backupType is empty.")

        val backupType = BackupType.valueOf(backupType)
        // The cleanup is handed to backupOlap as a lambda; it acts only for Total and LockTotal,
        // using the day count configured on the current server.
        server.backupOlap(backupType) {
            if (backupType == BackupType.Total
                    || backupType == BackupType.LockTotal) {
                server.cleanReplicationBackupFiles(HttpOlapServer.current.configItems.cleanReplicationBackupDay)
            }
        }
        return "true"
    }
}
