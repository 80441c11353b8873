/*
 * Starts one server in a fresh root and checks its start banner, then the admin-password and
 * authorization flow. The per-class lifecycle shares that server between the tests and stops it in
 * @AfterAll. The password test depends on no other code in this class having called adminAuth
 * first, since it expects the flag to start as false.
 */
package kd.bos.olap

import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerStartTest {
    private val server = ServerProcess.start()

    @AfterAll
    fun stop() = server.close()

    @Test
    fun startBannerNamesPortAndPaths() {
        val out = server.output
        // The labels are padded with spaces, so the expected lines must keep that exact spacing.
        assertTrue(out.contains("Server port    : ${server.port}"), out)
        assertTrue(out.contains("Runtime path   : ${server.root.path}"), out)
        assertTrue(out.contains("Config path    : ${File(server.root, "conf").path}"), out)
        assertTrue(out.contains("Webapp path    : ${File(server.root, "webapp").path}"), out)
    }

    @Test
    fun adminPasswordIsSetOnceThenIsReadyAnswersWithBasicOnly() {
        assertEquals("false", server.account("adminHasSetPassword", emptyMap()).text)
        val auth = server.adminAuth()
        assertTrue(auth.startsWith("Basic "), auth)
        val admin = File(server.root, "conf/shiro.ini").readLines().first { it.startsWith("admin") }
        // The value kept in shiro.ini for admin, between "=" and the first comma, is 128
        // characters long, so it is not the 9-character password that was sent.
        assertEquals(128, admin.substringAfter("=").trim().substringBefore(",").length, admin)
        assertEquals("true", server.account("adminHasSetPassword", emptyMap()).text)

        assertEquals("true", server.olap("isReady", auth).text)
        // A call without an Authorization header gets a 401 with a JSON body holding a "message"
        // field.
        val refused = server.olap("isReady", null)
        assertEquals(401, refused.status)
        assertTrue(refused.text.contains("\"message\""), refused.text)

        // The /mdd path also refuses an unauthenticated call, but its body carries the text "401
        // Unauthorized".
        val mdd = server.post("/mdd/olap/isReady")
        assertEquals(401, mdd.status)
        assertTrue(mdd.text.contains("401 Unauthorized"), mdd.text)
    }
}
