/*
 * Records command timings as text lines. Each write joins the time, the session id, the command
 * name, the cube, the elapsed milliseconds and the command string with tabs, and appends the line
 * to one shared file.
 */
package kd.bos.olap.log

import java.time.LocalDateTime
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * Writes one line per profiled command to rootPath/logs/profile.log.
 */
class OlapProfileLogPlugin(rootPath: String, context: OlapWorkspacePluginContext, configItems: WebOlapConfigItemCollection) : OlapWorkspacePlugin(context) {

    override val pluginKey: String
        get() = "OlapProfileLogPlugin"

    private val logFile = Paths.get(rootPath, "logs", "profile.log").toFile()

    /**
     * Synchronized so that concurrent commands append whole lines one after another. The folder is
     * created again on every call, so removing the logs folder while the server runs does not stop
     * logging.
     */
    @Synchronized
    fun write(executor: AbstractCommandExecutor, elapsedMillis: Long) {
        logFile.parentFile.mkdirs()
        logFile.appendText("${LocalDateTime.now()}\tsession=${executor.session.id}\t${executor.cmdName}" +
                "\tcube=${executor.cubeName}\t${elapsedMillis}ms\t${executor.getCommandStr()}\n")
    }
}
