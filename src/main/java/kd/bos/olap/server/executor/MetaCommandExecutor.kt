/*
 * Applies a metadata command, such as creating or dropping a cube or sandbox, through the server
 * and records it in the transaction log. Before the base constructor runs, update fills in the
 * cube name for a cube-create command that arrived without one. executeCore pushes a server
 * context around the metadata update. It then logs the command unless the command drops a cube or
 * involves a sandbox. After a sandbox drop it clears the session's sandbox identity.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.server.OlapServerContext
import kd.bos.olapServer2.transactions.TransactionTypes

internal class MetaCommandExecutor(
    currentServer: HttpOlapServer,
    olapAgency: OlapAgency
) : AbstractCommandExecutor(
    currentServer, update(olapAgency)
) {
    companion object {
        // 创建 Cube 且未指定 cubeName 时，以命令中的名称作为 cubeName
        private fun update(olapAgency: OlapAgency): OlapAgency {
            val command = olapAgency.commandInfo
            // A non-metadata command fails here with IllegalArgumentException before the executor
            // is built.
            require(command is MetadataCommandInfo)
            return if (olapAgency.cubeName.isEmpty() && command.metadataType == MetadataTypes.Cube && command.action == CommandTypes.create)
                OlapAgency(
                    command.name, olapAgency.commandInfo, olapAgency.session, olapAgency.request, olapAgency.response
                )
            else
                olapAgency
        }
    }

    private var _cmdStr: String? = null
    /**
     * Cube creation runs without a transaction, which is why the log write below uses version 1
     * instead of the current transaction's version.
     */
    private val isCreateCubeCmd =
        command.action === CommandTypes.create && command.metadataType === MetadataTypes.Cube

    override fun getCommandStr(): String {
        if (_cmdStr == null) {
            _cmdStr = command.toString()
        }
        return _cmdStr!!
    }
    override fun getAction(): String = "cube:updateMetadata"
    override val cmdName: String
        get() = "HttpMetaCommandExecutor"
    override val command: MetadataCommandInfo
        get() = super.command as MetadataCommandInfo

    override val isSupportSandbox: Boolean
        get() = true
    override val isSupportProfile: Boolean
        get() = true

    override val transactionType: Int
        get() = if (isCreateCubeCmd) {
            TransactionTypes.NoneTransaction.code
        } else {
            TransactionTypes.MetadataTransaction.code
        }

    override fun executeCore(): String {
        val isDropCubeCmd = command.action === CommandTypes.drop && command.metadataType === MetadataTypes.Cube
        val serverContext = OlapServerContext()
        // Only a master server asks the update to rebuild caches.
        serverContext.cacheRebuild = server.isMaster

        try {
            OlapContext.push(serverContext)
            server.updateMetadata(command, session)
        } finally {
            // Popping in finally keeps the context stack balanced even when the update throws.
            OlapContext.pop(serverContext)
        }
        if (currentServer.isTransactionLogEnabled && !isDropCubeCmd && !isAssociatedWithSandbox) {
            if (isCreateCubeCmd) {
                currentServer.transactionLog.write(cubeName, 1, traceId, command)
            } else {
                currentServer.transactionLog.write(
                    cubeName,
                    olapAgency.session.transactionHandler.currentTransaction.version,
                    traceId,
                    command
                )
            }
        }

        if (session.sandBoxIdentity != null && command.metadataType === MetadataTypes.Sandbox && command.action === CommandTypes.drop) {
            // After the sandbox is dropped, the session no longer points at it.
            olapAgency.session.sandBoxIdentity = null
        }

        return "true"
    }


}
