/*
 * Builds and owns the whole OLAP service for one servlet context: the constructor merges servlet
 * init parameters into the config items, resolves the root, database and conf paths, starts an
 * OlapServer, and then registers logging, profiling, rollback, session, trace and loaded plugins
 * on it. The order of these steps matters because each later step uses the paths, the replication
 * context or the plugin context made earlier. The companion holds a single current instance for
 * other code to reach. close() is the only way back down: it drains running sessions, then stops
 * scheduled jobs, the server and logback.
 */
package kd.bos.olap.server

import ch.qos.logback.classic.LoggerContext
import java.util.concurrent.atomic.AtomicLong
import javax.servlet.ServletContext
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.common.WebOlapConfigItemCollection.GetConfigItemsFunctionExecutor
import kd.bos.olap.common.WebOlapConfigItemCollection.SetConfigItemFunctionExecutor
import kd.bos.olap.log.OlapProfileLogPlugin
import kd.bos.olap.log.OlapRollbackLogPlugin
import kd.bos.olap.log.OlapTransactionLogPlugin
import kd.bos.olap.logTrace.OlapTrace
import kd.bos.olap.performanceStatistics.OlapSessionContainer
import kd.bos.olap.schedule.BackupFlow
import kd.bos.olap.schedule.CrontabJobContainer
import kd.bos.olap.schedule.RefreshContextPlugin
import kd.bos.olap.server.executor.CloseCommandExecutor
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.UnhandledExceptionEventArgs
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.dynamicCalcAndStored
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.replication.ReplicationContext
import kd.bos.olapServer2.server.OlapServer
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HttpOlapServer(val context: ServletContext) {

    companion object {
        /**
         * Backing field for current; the getter uses !!, so reading current before anything
         * assigns it throws NullPointerException.
         */
        private var _current: HttpOlapServer? = null

        var current: HttpOlapServer
            get() = _current!!
            set(value) {
                _current = value
            }

        private val logger = LoggerFactory.getLogger(HttpOlapServer::class.java)
        private val backupLogger: Logger = BackupFlow.logger

        // 以Servlet初始化参数覆盖配置项
        private fun initParameters(context: ServletContext): WebOlapConfigItemCollection {
            val configItems = WebOlapConfigItemCollection()
            // Only keys already known to WebOlapConfigItemCollection are looked up, so init
            // parameters with any other name are ignored; a present value replaces the default
            // through update.
            configItems.items.forEach { (key, configItem) ->
                val item = context.getInitParameter(key)
                if (item != null) {
                    if (key == "minRetainFiles" || key == "retainDays") {
                        backupLogger.info("$key is: $item")
                    }
                    configItem.update(item)
                }
            }

            return configItems
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this runs before the
     * init block below, which relies on configItems being ready.
     */
    val configItems = initParameters(context)
    val rootPath: String
    val databasePath: String
    private var _tempFolderPath: String? = null
    val tempFolderPath: String
        get() {
            // Double-checked lazy init: a null or blank value counts as unset, and the folder is
            // resolved under the lock only once. Because getTempFolderAbsolutePath empties an
            // existing folder, the folder is wiped on first access rather than on each read.
            var result = _tempFolderPath
            if (result == null || result.isBlank()) {
                synchronized(this) {
                    result = _tempFolderPath
                    if (result == null || result!!.isBlank()) {
                        result = getTempFolderAbsolutePath()
                        _tempFolderPath = result
                    }
                }
            }
            return result!!
        }
    /**
     * Only close() sets these flags; _isClosing becomes true before sessions are drained and
     * _isClosed only after every resource has stopped.
     */
    private var _isClosing = false
    private var _isClosed = false
    val isClosing: Boolean
        get() = _isClosing

    val isClosed: Boolean
        get() = _isClosed

    val olapServer: OlapServer
    val isTransactionLogEnabled: Boolean
    val olapTrace: OlapTrace

    val transactionLog: OlapTransactionLogPlugin
    val olapProfile: OlapProfileLogPlugin
    val rollbackLog: OlapRollbackLogPlugin
    val sessionContainer: OlapSessionContainer
    val securityManager: OlapSecurityManager
    val authSecurityManager: OlapAuthSecurityManager
    private val confPath: String
    val crontabJob: CrontabJobContainer
    /**
     * Starts at 0 and is shared by all callers of this instance; being atomic, concurrent
     * increments never hand out the same id twice.
     */
    val nextCommandId = AtomicLong()

    init {
        // 处理未处理的异常
        handledException()
        this.rootPath = configItems.rootPathConfigItem.value
        // 初始化数据库目录
        this.databasePath = initDatabasePath()
        this.confPath = Paths.get(rootPath, "conf").toString()
        this.securityManager = OlapSecurityManager(Paths.get(confPath, "shiro.ini").toString())
        this.authSecurityManager = OlapAuthSecurityManager()
        // 初始化复制上下文
        val replicationContext = initReplicationContext()
        // 创建Olap server
        this.olapServer = createServer(replicationContext)
        // 删除dscache文件夹
        olapServer.cleanDSCacheFolder()
        this.isTransactionLogEnabled = getTransactionLogEnabled(context)
        // 注册事务日志插件
        this.transactionLog = OlapTransactionLogPlugin(
                databasePath,
                olapServer.plugins.context,
                olapServer)
        // 添加性能统计插件
        this.olapProfile = OlapProfileLogPlugin(
                rootPath,
                olapServer.plugins.context,
                configItems)
        // 添加回滚插件
        this.rollbackLog = OlapRollbackLogPlugin(databasePath, olapServer.plugins.context)
        this.sessionContainer = OlapSessionContainer(olapServer.plugins.context)
        olapServer.plugins.add(this.transactionLog)
        olapServer.plugins.add(this.olapProfile)
        olapServer.plugins.add(this.rollbackLog)
        // 刷新上下文控制
        olapServer.plugins.add(RefreshContextPlugin(olapServer.plugins.context, configItems))
        olapServer.plugins.add(this.sessionContainer)
        this.olapTrace = OlapTrace(olapServer.plugins.context)
        olapServer.plugins.add(this.olapTrace)
        // 添加插件, 并注册函数
        for (plugin in PluginLoader().getPlugins(configItems.plugins, olapServer.plugins.context, context)) {
            olapServer.plugins.add(plugin)
        }
        // 获取系统配置
        olapServer.plugins.context.registerFunctionExecutor(
                GetConfigItemsFunctionExecutor(configItems.items))
        // 刷新系统配置
        olapServer.plugins.context.registerFunctionExecutor(
                SetConfigItemFunctionExecutor(configItems.items))
        // 初始化定时备份对象
        this.crontabJob = CrontabJobContainer.create(this, confPath)
        // The lock for total backups is set up only on a node that is not a none node and only
        // when a total/increment task is scheduled; it runs on its own thread so the constructor
        // does not wait for it.
        if (!olapServer.isNoneNode) {
            if (crontabJob.hasAnyTotalIncrementTask()) {
                thread {
                    replicationContext.initLockTotalBackup()
                }
            }
        }
    }

    private fun createServer(replicationContext: ReplicationContext) : OlapServer {
        // Any Throwable while constructing or starting the server ends the JVM with status 1, so
        // the constructor never goes on with a server that failed to start.
        try {
            val gcTime = getGcTime(context)
            val olapServer = OlapServer(
                    databasePath,
                    true,
                    gcTime,
                    replicationContext)
            olapServer.start()
            return olapServer
        } catch (t: Throwable) {
            System.err.println(t)
            t.printStackTrace()
            exitProcess(1)
        }
    }

    private fun initReplicationContext(): ReplicationContext {
        val isAutoMasterNode = configItems.autoMasterNodeConfigItem.value
        if (isAutoMasterNode) {
            // In auto-master mode, a missing replication.xml or ruleFile.json makes it read the
            // matching OlapPaths.current property; the value read is discarded.
            if (!Paths.get(confPath, "replication.xml").toFile().exists()) {
                OlapPaths.current.replicationXmlFile
            }
            if (!Paths.get(confPath, "ruleFile.json").toFile().exists()) {
                OlapPaths.current.ruleListFile
            }
        }
        // The token is passed as a method reference, so it is fetched when the context asks for it
        // rather than now; apply then feeds the sensitive settings in before the context is
        // returned.
        return ReplicationContext(getWebPort(context), rootPath, securityManager::getProxyToken, isAutoMasterNode).apply {
            updateSensitiveConfigMd5(context, this)
        }
    }

    fun refreshSchedule(interval: Int) {
        // Stores the interval as its decimal text under the key interval in conf/web.xml; for
        // example, 30 is written as "30".
        XmlTool.addOrUpdateValue(Paths.get(confPath, "web.xml").toString(), "interval", interval.toString())
    }

    private fun initDatabasePath(): String {
        // 数据库目录, 不存在则创建
        val defaultPath = Paths.get(configItems.dataBasePath).toFile()
        if (!defaultPath.exists()) {
            defaultPath.mkdirs()
        }

        println("Database path  : " + defaultPath.path)
        if (dynamicCalcEnabled) {
            println("The service enabled dynamic computing")
        } else {
            println("The service disabled dynamic computing")
        }

        if (dynamicCalcAndStored) {
            println("The service enabled dynamicCalcAndStored computing")
        } else {
            println("The service disabled dynamicCalcAndStored computing")
        }

        return defaultPath.path
    }

    private fun getTempFolderAbsolutePath(): String {
        val file = configItems.tempFolderPathConfigItem.value.let { path->
            if (path.isBlank()) {
                // A blank setting falls back to a tempdb folder beside the database folder: a
                // databasePath of /data/olap/db gives /data/olap/tempdb. The setting is then
                // updated, so later reads of the config item see the resolved path.
                val defaultPath = Paths.get(Paths.toFile(databasePath).parent, "tempdb").toAbsolutePath().toString()
                configItems.tempFolderPathConfigItem.update(defaultPath)
                Paths.toFile(defaultPath)
            } else {
                Paths.toFile(path)
            }
        }

        // An existing folder is cleared through FileTool.deleteDir(file, false); a missing one is
        // created.
        if (file.exists()) {
            FileTool.deleteDir(file, false)
        } else {
            file.mkdirs()
        }

        return file.absolutePath
    }

    private fun getGcTime(context: ServletContext): Long {
        val time = context.getInitParameter("gcTime")
        // A missing gcTime quietly gives -1; a value that does not parse, such as "10s", also
        // gives -1 but logs a warning first.
        var result: Long = -1
        if (time != null) {
            try {
                result = time.toLong()
            } catch (ex: Exception) {
                backupLogger.warn("the gcTime is set error value in web.xml, set it to default: -1")
            }
        }
        return result
    }

    private fun getWebPort(context: ServletContext): Int {
        val webPort = context.getInitParameter("port")
        // Same pattern as getGcTime: a missing or unparsable port gives 0, and only the unparsable
        // case is logged.
        var result: Int = 0
        if (webPort != null) {
            try {
                result = webPort.toInt()
            } catch (ex: Exception) {
                backupLogger.warn("the port is set error value in web.xml, set it to default: 0")
            }
        }
        return result
    }

    private fun updateSensitiveConfigMd5(context: ServletContext, replicationContext: ReplicationContext) {
        // Feeds the major version, the minor version, the raw dynamicCalc text when present, and
        // the port as decimal text into the context, in that order. Changing the order or the
        // encoding changes the result that update builds. A missing current version throws
        // instead.
        val version = Version.currentVersion ?: throw Res.getRuntimeException(Res.OlapRequestHandleException_2)
        replicationContext.update(version.majorVersion.toByte())
        replicationContext.update(version.minorVersion.toByte())

        if (context.getInitParameter("dynamicCalc") != null)
        {
            replicationContext.update(context.getInitParameter("dynamicCalc").toByteArray())
        }

        replicationContext.update(replicationContext.webPort.toString().toByteArray())
    }

    private fun getTransactionLogEnabled(context: ServletContext): Boolean {
        val transactionLogEnabled = context.getInitParameter("TransactionLogEnabled")
        logger.info("TransactionLogEnabled: $transactionLogEnabled")
        // Only the exact lowercase text "true" enables the log; "TRUE", "yes" or a missing
        // parameter all give false.
        return "true" == transactionLogEnabled
    }

    private fun handledException() {
        // Appends a handler rather than replacing one, so each HttpOlapServer constructed adds
        // another logging handler.
        UnhandledExceptionEventArgs.unhandledException += { _, args ->
            logger.error("Unhandled exception: $args")
        }
    }

    fun close() {
        // A second call after a finished close does nothing.
        if (!_isClosed) {
            _isClosing = true
            sessionContainer.cancelAll()
            var list = sessionContainer.currentSessions
            // 等待除关闭命令外的其他命令执行结束
            while (list.isNotEmpty() && list.any { it.currentCommand !is CloseCommandExecutor }) {
                Thread.sleep(10)
                list = sessionContainer.currentSessions
            }

            this.crontabJob.close()
            this.olapServer.close()

            (LoggerFactory.getILoggerFactory() as? LoggerContext)?.stop()
            _isClosed = true
        }
    }
}
