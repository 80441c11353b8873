/*
 * Starts servers with different httpsMode settings and checks which of HTTPS and plain HTTP they
 * answer. start makes a fresh root, copies a self-signed keystore made by keytool, writes its
 * password file and sets web.xml params before the process starts. Requests over HTTPS use an SSL
 * context that skips certificate checks; plain HTTP goes through the ServerProcess helper. One
 * test also stops the server with SIGTERM and checks the cube is saved, and another reads /proc to
 * list the process's listening ports.
 */
package kd.bos.olap

import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kd.bos.olap.tools.XmlTool
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HttpsAndSignalTest {
    /**
     * Made on first use by this test instance, with an RSA key for CN=localhost and IP SAN
     * 127.0.0.1.
     */
    private val keyStore by lazy {
        File(ServerProcess.tempDir("olap-ks"), "ks.p12").also {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "olap", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", it.path, "-storepass", "secret12")
                .redirectErrorStream(true).start()
            // Draining output before waitFor keeps keytool from blocking on a full pipe.
            process.inputStream.readAllBytes()
            assertEquals(0, process.waitFor())
        }
    }

    /**
     * A blank keyStorePath copies nothing; params are applied after the three defaults, so they
     * can override them.
     */
    private fun start(mode: String, keyStorePath: String, vararg params: Pair<String, String>): ServerProcess {
        val root = ServerProcess.newRoot()
        if (keyStorePath.isNotBlank()) keyStore.copyTo(File(root, "conf/$keyStorePath"))
        // keyStorePassword names this file, not the password.
        File(root, "conf/ks.pwd").writeText("secret12\n")
        val webXml = File(root, "conf/web.xml").absolutePath
        (listOf("httpsMode" to mode, "keyStorePath" to keyStorePath, "keyStorePassword" to "ks.pwd") + params)
            .forEach { (k, v) -> XmlTool.addOrUpdateValue(webXml, k, v) }
        return ServerProcess.start(root)
    }

    /**
     * Accepts any certificate chain, so the self-signed key works without a trust store.
     */
    private val trustAll = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
    }

    /**
     * A request that needs no login; a fresh root answers "false".
     */
    private fun https(server: ServerProcess): String {
        val request = HttpRequest.newBuilder(URI("https://127.0.0.1:${server.port}/bos-olap-webserver/account/adminHasSetPassword"))
            .POST(HttpRequest.BodyPublishers.noBody()).header("Content-Type", "text/plain").build()
        return HttpClient.newBuilder().sslContext(trustAll).build().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }

    private fun http(server: ServerProcess) = server.account("adminHasSetPassword", emptyMap()).text

    @Test
    fun httpsModeServesHttpsOnly() {
        // In https mode the port speaks TLS only, so plain HTTP gets an IOException.
        start("https", "ks.p12").use { server ->
            assertEquals("false", https(server))
            assertThrows(IOException::class.java) { http(server) }
        }
    }

    @Test
    fun httpAndHttpsShareOnePortAndTermStopsTheServer() {
        // with no TCP server, only the stop itself keeps the JVM up until the cubes are saved
        start("http&https", "ks.p12", "tcpPort" to "0").use { server ->
            assertEquals("false", https(server))
            val auth = server.adminAuth()
            server.olap("metadata", auth, mapOf("cubeName" to "t", "Content-Type" to "application/json"),
                """{"action":"create","metadataType":"Cube","name":"t","dimensions":["d"],"measures":["m"]}""")
            assertEquals("true", server.olap("import", auth, mapOf("cubeName" to "t"), "m,d\n5,a\n6,b\n").text)

            // SIGTERM, then the exit code must be 0 within 30 seconds.
            assertEquals(0, ProcessBuilder("kill", "-TERM", server.pid().toString()).start().waitFor())
            assertEquals(0, server.exitCode(30))
            // Both imported cells must be in the saved cube file after the stop.
            val saved = File(server.root, "database/t.cube.json").readText()
            assertTrue(saved.contains(""""a":{"m":5}""") && saved.contains(""""b":{"m":6}"""), saved)
            assertTrue(server.waitFor("Stopped ServerConnector"), server.output)
        }
    }

    @Test
    fun blankKeyStoreFallsBackToHttpAndTcpPortZeroStartsNoTcpServer() {
        // A blank keyStorePath makes https mode serve plain HTTP; the process listens only on the
        // web port.
        start("https", " ", "tcpPort" to "0").use { server ->
            assertEquals("false", http(server))
            assertThrows(IOException::class.java) { https(server) }
            assertEquals(setOf(server.port), listeningPorts(server.pid()))
        }
    }

    /** The TCP ports that process [pid] listens on (Linux /proc). */
    private fun listeningPorts(pid: Long): Set<Int> {
        val sockets = File("/proc/$pid/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
            .filter { it.startsWith("socket:[") }.map { it.removePrefix("socket:[").removeSuffix("]") }.toSet()
        return listOf("tcp", "tcp6").flatMap { File("/proc/net/$it").readLines().drop(1) }.map { it.trim().split(Regex("\\s+")) }
            .filter { it[3] == "0A" && it[9] in sockets }.map { it[1].substringAfterLast(':').toInt(16) }.toSet()
    }
}
