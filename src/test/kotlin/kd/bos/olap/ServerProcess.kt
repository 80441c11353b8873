package kd.bos.olap

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import kd.bos.olap.tools.XmlTool

/** Runs the real server (OlapWebServerMain) in its own JVM, in a fresh runtime root copied from the repo. */
class ServerProcess private constructor(val root: File, val port: Int, val tcpPort: Int, private val process: Process) : AutoCloseable {
    /**
     * A StringBuffer is used because the reader thread appends to it while test threads read it.
     */
    private val out = StringBuffer()
    private val client = HttpClient.newHttpClient()
    /**
     * This must be declared after out, since the thread starts during construction. As a daemon,
     * it cannot keep the test JVM alive. runCatching drops a read error raised when the stream
     * closes as the process ends.
     */
    private val reader = Thread {
        runCatching { process.inputStream.bufferedReader().forEachLine { out.append(it).append('\n') } }
    }.apply { isDaemon = true; start() }

    /**
     * Raw bytes are kept so binary bodies such as the download zip survive. text decodes them as
     * UTF-8 on each access.
     */
    class Reply(val status: Int, val headers: Map<String, List<String>>, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
        /**
         * Header names are matched case-insensitively, and only the first value is returned; a
         * missing header gives null.
         */
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    val output: String get() = out.toString()

    fun post(path: String, headers: Map<String, String> = emptyMap(), body: ByteArray = ByteArray(0)): Reply {
        val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        // A text/plain content type is added only when the caller gave none under any letter case,
        // so it is never sent twice.
        if (headers.keys.none { it.equals("Content-Type", true) }) builder.header("Content-Type", "text/plain")
        headers.forEach { (k, v) -> builder.header(k, v) }
        // send blocks until the whole body is read. A 401 or 500 comes back as a normal Reply, not
        // as an exception.
        val response = client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        return Reply(response.statusCode(), response.headers().map(), response.body())
    }

    /**
     * When auth is null, no Authorization header is sent, which the 401 checks use. When auth is
     * given, it is added last, so it replaces an Authorization entry with the same key in headers.
     */
    fun olap(command: String, auth: String?, headers: Map<String, String> = emptyMap(), body: String = "") =
        post("/bos-olap-webserver/olap/$command", headers + (if (auth != null) mapOf("Authorization" to auth) else emptyMap()), body.toByteArray())

    /**
     * Account calls take their parameters as headers and send an empty body.
     */
    fun account(name: String, headers: Map<String, String>) = post("/bos-olap-webserver/account/$name", headers)

    /** Sets admin's password once and answers admin's Basic header. */
    fun adminAuth(): String {
        // The password goes in a header. The 200 reply's body is the Basic header value, and any
        // other status throws with the body as its message.
        val reply = account("setAdminPassword", mapOf("password" to "Admin1234"))
        check(reply.status == 200) { reply.text }
        return reply.text
    }

    /**
     * Polls every 50 ms for up to the given seconds (default 60) and gives false on timeout. If
     * the process has died, it waits up to 5 s for the reader to drain the pipe, so the last lines
     * are checked before giving up.
     */
    fun waitFor(text: String, seconds: Long = 60): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            if (out.contains(text)) return true
            if (!process.isAlive) {
                reader.join(5000)
                return out.contains(text)
            }
            Thread.sleep(50)
        }
        return false
    }

    fun pid() = process.pid()
    /**
     * Gives null if the process is still running after the given seconds.
     */
    fun exitCode(seconds: Long): Int? = if (process.waitFor(seconds, TimeUnit.SECONDS)) process.exitValue() else null

    override fun close() {
        process.destroy()
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor()
    }

    companion object {
        /**
         * Binding port 0 makes the OS pick an unused port, which is released again so the server
         * can bind it.
         */
        fun freePort() = ServerSocket(0).use { it.localPort }

        /**
         * Builds an HTTP Basic header, the Base64 of "user:password", with the string encoded as
         * UTF-8 by Kotlin's toByteArray.
         */
        fun basic(user: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())

        /** A temp folder, deleted when the test JVM exits. */
        fun tempDir(prefix: String): File =
            Files.createTempDirectory(prefix).toFile().also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) }

        /** The java command line that runs [main] on the test class path. */
        fun java(main: String) = listOf(File(System.getProperty("java.home"), "bin/java").path,
            "--add-exports", "java.base/sun.security.action=ALL-UNNAMED",
            "--add-exports", "java.xml/com.sun.org.apache.xalan.internal.xsltc.trax=ALL-UNNAMED", "-DEnableMddOtherCpu=true",
            "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"), main)

        /** A fresh runtime root holding the repo's conf/ and webapp/, with free ports written into web.xml. */
        fun newRoot(): File {
            val root = tempDir("olap-root")
            // The paths are relative to the working directory, so the tests must run from the
            // folder that holds conf/ and webapp/.
            File("conf").copyRecursively(File(root, "conf"))
            File("webapp").copyRecursively(File(root, "webapp"))
            val webXml = File(root, "conf/web.xml").absolutePath
            // port and tcpPort each get their own free port, so several servers can run side by
            // side.
            XmlTool.addOrUpdateValue(webXml, "port", freePort().toString())
            XmlTool.addOrUpdateValue(webXml, "tcpPort", freePort().toString())
            return root
        }

        fun start(root: File = newRoot()): ServerProcess {
            // The server runs with the root as its working directory, so its relative paths
            // resolve inside the root. Stderr is merged so the reader captures both streams.
            val process = ProcessBuilder(java("kd.bos.olap.server.OlapWebServerMain")).directory(root).redirectErrorStream(true).start()
            // a server whose test class never got to close it still ends with the test JVM
            Runtime.getRuntime().addShutdownHook(Thread(process::destroyForcibly))
            // The ports are read back from web.xml, not taken from newRoot, because the caller may
            // pass in a root prepared some other way. A missing entry fails on !!.
            val webXml = File(root, "conf/web.xml").absolutePath
            val server = ServerProcess(root, XmlTool.getInitParamByKey(webXml, "port")!!.toInt(),
                XmlTool.getInitParamByKey(webXml, "tcpPort")!!.toInt(), process)
            // Waits up to 60 s for the start line. If it never appears, the process is closed
            // before throwing with everything it printed.
            check(server.waitFor("MDD Server started")) { server.close(); "server did not start:\n" + server.output }
            return server
        }
    }
}
