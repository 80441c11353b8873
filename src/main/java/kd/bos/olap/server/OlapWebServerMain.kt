/*
 * Boots the server process by checking the JVM and CPU architecture, rewriting older configuration
 * files, and then starting an embedded Jetty server with two web app contexts plus an optional TCP
 * server. main runs the checks first, because either check can end the process with exit code 1
 * before anything starts. startServer upgrades shiro.ini, mdd.ini and mdd.xml before web.xml is
 * read for settings, so the contexts load the upgraded files. The started servers are wrapped in a
 * ServerHost and kept in currentServer, and main then blocks on its join.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")
package kd.bos.olap.server

import java.security.AccessController
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.logTrace.OlapTraceServer
import kd.bos.olap.server.security.ssl.HttpServerBuilder
import kd.bos.olap.server.tcp.OlapTcpServer
import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.KillHandler
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.TimeUtil
import kd.bos.security.config.Ini
import org.eclipse.jetty.http.HttpGenerator
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.handler.ContextHandlerCollection
import org.eclipse.jetty.webapp.WebAppContext
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer
import kotlin.system.exitProcess
import sun.security.action.GetPropertyAction

object OlapWebServerMain {

    /**
     * Resolved once when the object initializes; every file and directory path below comes from
     * it.
     */
    private val olapPaths = OlapPaths.current
    /**
     * Stays null until startServer has returned a started host.
     */
    internal var currentServer: ServerHost? = null


    @JvmStatic
    @Throws(Exception::class)
    fun main(args: Array<String>) {
        checkEnvironment()

        val time = System.currentTimeMillis()
        println("==============================================================================================")
        println("Kingdee MDD Server Starting")

        // Never returns on failure, since startServer exits the process instead of throwing.
        val server = startServer()
        currentServer = server

        // Elapsed time is measured from the timestamp taken before the banner, so it includes
        // configuration upgrades and server start; 1500 ms after time prints "1500".
        println(String.format("Kingdee MDD Server started (in %s ms),%s", (System.currentTimeMillis() - time), TimeUtil.toDateString(time, TimeUtil.timeSdf)))
        println("==============================================================================================")
        // Blocks the main thread until the Jetty server stops.
        server.join()
    }

    private fun checkEnvironment(){
        checkJDK()
        checkCPU()
    }

    private fun checkJDK(){
        val arch = System.getProperty("java.vm.name")
        // A plain substring test on the VM name; a name lacking "64-Bit" ends the process with
        // exit code 1.
        if (arch.contains("64-Bit").not()) {
            println("current arch is:$arch，not is JDK-64Bit")
            exitProcess(1)
        }
    }

    /**
     * Exits unless os.arch is one of the values accepted by isUnaligned, or the system property
     * EnableMddOtherCpu is exactly "true", which lets any other architecture through.
     */
    private fun checkCPU(){
        /**
         * i386: 32位cpu
         * x86: 32位cpu
         * x86_64: 64位cpu
         * amd64: 64位cpu
         * ppc64：power cpu
         * ppc64le：power cpu
         */
        if (!isUnaligned() && System.getProperty("EnableMddOtherCpu") != "true") {
            println(Res.getCpuNotSupportException())
            exitProcess(1)
        }
    }

    private fun isUnaligned(): Boolean{
        // Reads os.arch inside a privileged block through the JDK-internal GetPropertyAction.
        val arch = AccessController.doPrivileged(GetPropertyAction("os.arch"))
        // Exact, case-sensitive comparisons against six names; anything else, such as "aarch64",
        // returns false.
        return arch == "i386" || arch == "x86" || arch == "amd64" || arch == "x86_64"
                || arch == "ppc64" || arch == "ppc64le"
    }

    private fun startServer(): ServerHost {
        // Must run before initConfigItems, because upgradeShiroIni may rewrite web.xml, which is
        // the file the settings are read from.
        upgradeShiroIni()
        upgradeMddIni()
        // The TERM handler is registered before any server starts.
        KillHandler.registerSignal("TERM")
        System.setProperty("file.encoding", "utf8")

        val initConfigItems = initConfigItems()

        val port = initConfigItems.portConfigItem.value
        println("Server port    : $port")
        // Publishes the HTTP port as the serviceport system property before the server is built.
        System.setProperty("serviceport", port.toString())
        // HTTPS settings come from the conf directory and the config items, which include the
        // https and key store entries read from web.xml.
        val server = HttpServerBuilder.build(port,HttpServerBuilder.getHttpsConf(olapPaths.conf,initConfigItems))

        println("Runtime path   : ${olapPaths.root}")
        //固定使用web.xml文件启动服务
        val contexts = ContextHandlerCollection()
        val context = WebAppContext()
        println("Config path    : ${olapPaths.conf}")
        val webappPath = olapPaths.webapp
        println("Webapp path    : $webappPath")
        // Uses the same web.xml that initConfigItems read.
        context.setDescriptor(olapPaths.webXml)
        context.setResourceBase(webappPath)
        context.contextPath = "/bos-olap-webserver"
        // Classes on the server's own classpath take precedence over those in the webapp.
        context.setParentLoaderPriority(true)
        contexts.addHandler(context)

        val olapAuthContext = WebAppContext()
        olapAuthContext.setInitParameter("mddConfigLocations","file://" + olapPaths.mddIni)
        olapAuthContext.setDescriptor(olapPaths.mddXml)
        olapAuthContext.setResourceBase(webappPath)
        olapAuthContext.contextPath = "/mdd"
        olapAuthContext.setParentLoaderPriority(true)
        // Both contexts share one resource base but have separate descriptors and context paths.
        contexts.addHandler(olapAuthContext)

        server.handler=contexts
        // The WebSocket container is attached only to the first context, so the OlapTraceServer
        // endpoint is served under /bos-olap-webserver.
        val wscontainer = WebSocketServerContainerInitializer.initialize(context)
        wscontainer.addEndpoint(OlapTraceServer::class.java)

        // Any Throwable from starting Jetty or creating the TCP server is printed, and the process
        // exits with code 1.
        return try {
            server.start()
            // Set after start; it changes the server version string that Jetty's HttpGenerator
            // reports.
            HttpGenerator.setJettyVersion("Kingdee MDD")
            ServerHost(server,createTcpServer(initConfigItems))
        } catch (t: Throwable) {
            System.err.println(t)
            exitProcess(1)
        }
    }

    /**
     * 初始化配置项
     */
    private fun initConfigItems(): WebOlapConfigItemCollection{
        // Each item is looked up by its name in the name/value pairs taken from web.xml, and a
        // missing name passes null to update.
        val configItems = WebOlapConfigItemCollection()
        val map = XmlTool.getConfigPairs(olapPaths.webXml)
        configItems.tcpPortConfigItem.update(map[configItems.tcpPortConfigItem.name])
        configItems.maxConnectSizeConfigItem.update(map[configItems.maxConnectSizeConfigItem.name])
        configItems.readerIdleTimeConfigItem.update(map[configItems.readerIdleTimeConfigItem.name])
        configItems.portConfigItem.update(map[configItems.portConfigItem.name])
        configItems.httpsEnabledConfigItem.update(map[configItems.httpsEnabledConfigItem.name])
        configItems.httpsModeConfigItem.update(map[configItems.httpsModeConfigItem.name])
        configItems.keyStorePathConfigItem.update(map[configItems.keyStorePathConfigItem.name])
        configItems.keyStorePasswordConfigItem.update(map[configItems.keyStorePasswordConfigItem.name])
        return configItems
    }

    private fun upgradeShiroIni() {
        // 自动替换main配置文件存储方式
        val ini = Ini.read(olapPaths.shiroIni)
        var isChange = false
        var hasAutoProxy = false
        var hasAutoBackup = false
        // A [main] section marks the older format, so the Shiro block is removed from web.xml and
        // the main and urls sections are dropped.
        if (ini.containsKey("main")) {
            upgradeWebXML()
            ini.removeSection("main")
            ini.removeSection("urls")
            isChange = true
        }
        val users = ini.getSection("users")
        for (user in users.entries) {
            // With limit 2, "pwd,role1,role2" splits into "pwd" and "role1,role2", so the text
            // after the first comma is kept intact.
            val values = user.value.split(",",limit = 2)
            val password = values[0]
            // Only an admin entry with an empty password is skipped; every other user, even one
            // with an empty password, is converted.
            if (password.isNotEmpty() || user.key != "admin") {
                // Values exactly 128 characters long are taken as already converted; a shorter
                // password becomes getEncryptionKey(user, password) followed by the original tail
                // after the comma.
                if (password.length != 128){
                    isChange = true
                    val encryptionKey = OlapSecurityManager.getEncryptionKey(user.key, password)
                    if (values.size >= 2) {
                        user.setValue("$encryptionKey,${values[1]}")
                    } else {
                        user.setValue(encryptionKey)
                    }
                }
            }
            // Compares the password as it was read, before any conversion in this pass.
            if (user.key == "autoProxy" && "e2ad1c4b7fc46c0184ed57312b15dd3cd3216e6222540abec4b56f92de1a9ace719079f14297eb4ca4b828b2de4d2f88a8bc35f7e6ff930ea18ddffa1abc94f2" == password) {
                hasAutoProxy = true
                isChange = true
            }
            if (user.key == "autoBackup" && "633144eab000150c4db99a7468d8e1864fe4b5a6813d27fe712bd0edf00068e939e56584cae06468cf8f3e33c3f1ff576cefd2f25dfa11bc49ec1e6a43675098" == password) {
                hasAutoBackup = true
                isChange = true
            }
        }
        // Removed after the loop rather than while iterating users.entries.
        if (hasAutoProxy) {
            users.remove("autoProxy")
            println("The autoProxy user has been deleted.")
        }
        if (hasAutoBackup) {
            users.remove("autoBackup")
            println("The autoBackup user has been deleted.")
        }
        // The file is rewritten only when something changed.
        if (isChange) {
            IniWriter.save(ini, olapPaths.shiroIni)
        }
    }

    private fun upgradeMddIni() {
        val conf = olapPaths.conf
        // An mdd.ini whose main section lacks mddRealm is deleted; require throws if the delete
        // fails, which aborts startup.
        val iniPath = Paths.get(conf, "mdd.ini").toString()
        val iniFile = Paths.toFile(iniPath)
        if (iniFile.exists()) {
            val ini = Ini.read(iniPath)
            val mainProperties = ini.getSection("main")
            if (mainProperties.containsKey("mddRealm").not()){
                require(iniFile.delete())
            }
        }

        val mddXmlFile = Paths.toFile(Paths.get(conf, "mdd.xml").toAbsolutePath().toString())
        if (mddXmlFile.exists()) {
            var isContainsMddFilter = false
            // Scans the file line by line for the substring MddFilter and stops at the first hit.
            Paths.createInputStream(mddXmlFile).reader().use { reader ->
                for (str in reader.readLines()) {
                    if (str.contains("MddFilter")) {
                        isContainsMddFilter = true
                        break
                    }
                }
            }
            // An mdd.xml without MddFilter is deleted, with the same require check on the delete.
            if (isContainsMddFilter.not()) {
                require(mddXmlFile.delete())
            }
        }

    }


    private fun upgradeWebXML() {
        val original = """
            |    <!-- shiro config start-->
            |    <listener>
            |        <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>
            |    </listener>
            |    <filter>
            |        <filter-name>ShiroFilter</filter-name>
            |        <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>
            |    </filter>
            |    <filter-mapping>
            |        <filter-name>ShiroFilter</filter-name>
            |        <url-pattern>/*</url-pattern>
            |    </filter-mapping>
            |    <!-- shiro config end -->
            """.trimMargin()
        // Rebuilds web.xml with appendLine, so every kept line ends with '\n' whatever line
        // endings the file had.
        val sb = StringBuilder()
        var needUpgrade = false
        // Keeps every line outside the marked shiro block; the marker line and the up-to-12 lines
        // after it are never appended to sb, so a rewrite drops that block whether or not it
        // matched.
        Paths.toFile(olapPaths.webXml).reader().use { reader ->
            val iterator = reader.readLines().iterator()
            var line: String
            while (iterator.hasNext()) {
                line = iterator.next()
                // The marker must match exactly, including its four leading spaces.
                if (line != "    <!-- shiro config start-->") {
                    sb.append(line).appendLine()
                    continue
                }
                val checkString = StringBuilder().appendLine(line)
                // The marker plus 12 more lines makes 13, the same line count as the trimmed
                // original block; the loop stops early if the file ends.
                var checkCount = 12
                while (--checkCount >= 0 && iterator.hasNext()) {
                    line = iterator.next()
                    checkString.appendLine(line)
                }
                // Only CR and LF are stripped, so indentation must match what trimMargin leaves,
                // which is the text after each '|'.
                if (checkString.toString().replace("\r", "").replace("\n", "") == original.replace("\r", "").replace("\n", "")) {
                    needUpgrade = true
                }
            }
        }
        // Nothing is written unless a block matched exactly; a marker followed by different lines
        // leaves web.xml untouched.
        if (needUpgrade) {
            // The new content goes to a .tmp file first, which then replaces web.xml by delete and
            // rename.
            val tmpWebXml = olapPaths.webXml + ".tmp"
            Paths.toFile(tmpWebXml).writer().use { writer ->
                writer.write(sb.toString())
                writer.flush()
            }
            Paths.toFile(olapPaths.webXml).delete()
            Paths.toFile(tmpWebXml).renameTo(Paths.toFile(olapPaths.webXml))
        }
    }

    private fun createTcpServer(initConfigItems: WebOlapConfigItemCollection): OlapTcpServer?{
        val tcpPort = initConfigItems.tcpPortConfigItem.value
        // A port of zero or less means no TCP server is created, and ServerHost receives null.
        return if (tcpPort > 0) {
            val maxConnectSize = initConfigItems.maxConnectSizeConfigItem.value
            val readerIdleTime = initConfigItems.readerIdleTimeConfigItem.value.toLong()
            val tcpServer = OlapTcpServer(HttpOlapServer.current, tcpPort, maxConnectSize, readerIdleTime)
            tcpServer.start()
            tcpServer
        } else {
            null
        }
    }

    /**
     * Pairs the Jetty server with the optional TCP server so both can be joined or stopped
     * together.
     */
    class ServerHost(private val jetty: Server,private val netty: OlapTcpServer?){
        fun join(){
            jetty.join()
        }

        /**
         * Stops Jetty first, then closes the TCP server if one was created.
         */
        fun stop(){
            jetty.stop()
            netty?.close()
        }
    }
}
