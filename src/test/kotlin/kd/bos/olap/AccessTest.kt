/*
 * Integration tests against a started server process. They cover the TCP port's framing,
 * connection cap and idle closing, the /mdd path's signed OAuth headers, the user log's line per
 * REST request, and the trace web socket. With PER_CLASS, all tests share one server that is
 * closed once in stop. Its logs and accounts build up across tests whose order is not fixed.
 */
package kd.bos.olap

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kd.bos.olap.ServerProcess.Companion.basic
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.XmlTool
import kd.bos.signin.SignIn
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AccessTest {
    /**
     * The root is changed before start: at most one TCP connection, a 3-second read idle limit, a
     * password for admin and a second user that holds only the reader role.
     */
    private val server = ServerProcess.start(ServerProcess.newRoot().also { root ->
        val webXml = File(root, "conf/web.xml").absolutePath
        XmlTool.addOrUpdateValue(webXml, "maxConnectSize", "1")
        XmlTool.addOrUpdateValue(webXml, "readerIdleTime", "3")
        val ini = File(root, "conf/shiro.ini")
        ini.writeText(ini.readText().replace("admin = ,admin", "admin = Admin1234,admin\nbob = Bob12345,reader"))
    })
    private val admin = mapOf("Authorization" to basic("admin", "Admin1234"))
    private val bob = mapOf("Authorization" to basic("bob", "Bob12345"))

    @AfterAll
    fun stop() = server.close()

    /** One TCP request frame; answers the reply header and body. */
    private fun call(s: Socket, command: String, properties: Map<String, String>, body: String = ""): Pair<Map<*, *>, String> {
        val header = JsonHelper.mapper.writeValueAsBytes(mapOf("command" to command, "properties" to properties))
        // The frame length counts the header length field, the header and the body, but not
        // itself. A 30-byte header and a 10-byte body give 44, then 30. body.length counts
        // characters, which equals the byte count only for ASCII bodies like the ones used here.
        DataOutputStream(s.getOutputStream()).apply {
            writeInt(4 + header.size + body.length); writeInt(header.size); write(header); write(body.toByteArray()); flush()
        }
        val input = DataInputStream(s.getInputStream())
        // The reply is read the same way: the payload length, then the header length n, the JSON
        // header in bytes 4 to 4+n, and the body after it.
        val payload = ByteArray(input.readInt()).also { input.readFully(it) }
        val n = DataInputStream(payload.inputStream()).readInt()
        return JsonHelper.mapper.readValue(payload.copyOfRange(4, 4 + n), Map::class.java) to String(payload, 4 + n, payload.size - 4 - n)
    }

    @Test
    fun tcpRunsCommandsAndClosesExtraAndIdleConnections() {
        Socket("127.0.0.1", server.tcpPort).use { s ->
            assertEquals("true", call(s, "isReady", bob).second)
            val cube = admin + ("cubeName" to "t")
            call(s, "metadata", cube, """{"action":"create","metadataType":"Cube","name":"t","dimensions":["d"],"measures":["m"]}""")
            call(s, "import", cube, "m,d\n5,a\n")
            // select answers its columns as d,m even though the import listed m first.
            assertEquals("d,m\na,5\n", call(s, "select", cube, """{"dimensions":["d"],"measures":["m"]}""").second)
            // the server reads nothing on this connection after this last request
            val start = System.currentTimeMillis()
            // A refused command leaves the connection open. The error comes back in the reply
            // header, and the body is empty.
            val (header, body) = call(s, "import", bob + ("cubeName" to "t"), "m,d\n6,b\n")
            assertTrue(header["error"].toString().contains("permission"), header.toString())
            assertEquals("", body)

            // The cap is one connection, so the server closes this one, and read sees end of
            // stream (-1) within the 5-second timeout.
            Socket("127.0.0.1", server.tcpPort).use { extra ->
                extra.soTimeout = 5000
                assertEquals(-1, extra.getInputStream().read())
            }
            s.soTimeout = 20000
            // The first socket is closed after about readerIdleTime (3 s) with no reads. 2900 ms
            // leaves 100 ms of slack, and start was taken before the last request.
            assertEquals(-1, s.getInputStream().read())
            assertTrue(System.currentTimeMillis() - start >= 2900)
        }
    }

    @Test
    fun mddTakesOnlySignedOAuthHeaders() {
        val (auth, signature) = SignIn.headers("bob")
        fun mdd(command: String, headers: Map<String, String>) = server.post("/mdd/olap/$command", headers)
        assertEquals("true", mdd("isReady", mapOf("Authorization" to auth, "Signature" to signature)).text)
        val refused = mdd("import", mapOf("Authorization" to auth, "Signature" to signature, "cubeName" to "t"))
        assertEquals(401, refused.status)
        assertTrue(refused.text.contains("permission"), refused.text)

        // A reversed signature no longer matches the digest, and the test expects 401.
        assertEquals(401, mdd("isReady", mapOf("Authorization" to auth, "Signature" to signature.reversed())).status)
        // Base64 of x.y:e1 splits into the token x.y and the echo e1. The signature is the SHA-256
        // hex of the header plus the echo, so the signature check passes and only decoding the
        // token fails.
        val bad = "OAuth " + Base64.getEncoder().encodeToString("x.y:e1".toByteArray())
        val badSignature = MessageDigest.getInstance("SHA-256").digest((bad + "e1").toByteArray()).joinToString("") { "%02x".format(it) }
        val decodeFailed = mdd("isReady", mapOf("Authorization" to bad, "Signature" to badSignature))
        assertEquals(400, decodeFailed.status)
        assertTrue(decodeFailed.text.contains("#TokenBuilderException100"), decodeFailed.text)
    }

    @Test
    fun userLogHasALinePerRestRequest() {
        server.account("addNormalAccount", admin + mapOf("newUserName" to "carol", "newPassword" to "Carol1234", "roles" to "writer"))
        server.account("deleteNormalAccount", admin + ("deleteUserName" to "nobody"))
        val (auth, signature) = SignIn.headers("bob")
        server.post("/mdd/olap/isReady", mapOf("Authorization" to auth, "Signature" to signature))
        val log = File(server.root, "logs/userLog.log").readLines()
        // endsWith matches no matter what comes before the text on each line.
        fun count(text: String) = log.count { it.endsWith(text) }
        assertEquals(1, count(" request /account/addNormalAccount from 127.0.0.1 create newUser[carol] roles[writer] success"), log.toString())
        assertEquals(1, count(" request /account/deleteNormalAccount from 127.0.0.1 delete user[nobody] failed:The account nobody does not exist."), log.toString())
        // At least one, since other tests on this shared server may also send a REST isReady for
        // this user.
        assertTrue(count("bob request /olap/isReady from 127.0.0.1 isReady success") >= 1, log.toString())
    }

    @Test
    fun traceSocketGetsALinePerCommand() {
        val lines = LinkedBlockingQueue<String>()
        val ws = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${server.port}/bos-olap-webserver/trace"), object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    lines.add(data.toString())
                    // request(1) asks for the next message; without it, the listener would get
                    // nothing after the first.
                    webSocket.request(1)
                    return null
                }
            }).join()
        // the server may register the socket just after the handshake answers
        val first = (1..20).firstNotNullOfOrNull {
            server.olap("isReady", admin["Authorization"])
            lines.poll(500, TimeUnit.MILLISECONDS)
        }
        // Trace lines carry cmdName, which is the executor's simple class name.
        assertTrue(first!!.contains("IsReadyCommandExecutor"), first)
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join()
    }
}
