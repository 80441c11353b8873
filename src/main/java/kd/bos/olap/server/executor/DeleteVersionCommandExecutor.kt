/*
 * Deletes one version folder under the server root: the folder name comes from the request's
 * versionKey property, and the resolved path must lie strictly inside the root and must exist
 * before FileTool removes it recursively; the reply is the text "true".
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.Paths

/**
 * 删除版本的请求
 */
class DeleteVersionCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"deleteVersion.v1\"}"
    }

    override fun getAction(): String {
        return "olap:deleteVersion"
    }

    override fun executeCore(): String {
        val rootPath = currentServer.rootPath
        val versionKey = olapAgency.request.getProperty("versionKey")
        val versionPath = Paths.get(rootPath, versionKey).toString()
        val versionFolder = Paths.toFile(versionPath)
        // Both paths are made absolute and normalized so that segments such as ".." are resolved
        // before the comparison; a versionKey of ".." resolves above the root and is rejected.
        val basePath = Paths.toFile(rootPath).toPath().toAbsolutePath().normalize()
        val targetPath = versionFolder.toPath().toAbsolutePath().normalize()
        if (targetPath == basePath || !targetPath.startsWith(basePath)) {
            throw Res.getRuntimeException(Res.HttpDeleteVersionCommandExecutorException_1, versionFolder.name)
        }
        if (!versionFolder.exists()){
            throw Res.getRuntimeException(Res.HttpDeleteVersionCommandExecutorException_1, versionFolder.name)
        }
        FileTool.deleteDir(versionFolder)
        return "true"
    }
}
