/*
 * Calls the server's utility classes directly in this JVM, with no server process. Each test works
 * in a fresh temp directory removed after it. They cover runtime info and schedule refresh of an
 * HttpOlapServer built on a Jetty servlet context, FileTool's recovery writes, moves and deletes,
 * XmlTool's context-param editing, and OlapSecurityManager's logins, lookups and proxy token
 * against a shiro.ini written on the spot.
 */
package kd.bos.olap

import java.io.File
import java.nio.file.Files
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.FileTool
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.XmlTool
import org.eclipse.jetty.servlet.ServletContextHandler
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PublicCallsTest {
    /**
     * A new instance per test, so each test gets its own directory.
     */
    private val dir = Files.createTempDirectory("olap-calls").toFile()

    @AfterEach
    fun clean() {
        dir.deleteRecursively()
    }

    @Test
    fun runtimeInfoAndRefreshScheduleOfAnInProcessServer() {
        // Copies conf from the working directory, so the test must run from the project root.
        File("conf").copyRecursively(File(dir, "conf"))
        val handler = ServletContextHandler()
        // The server takes its root from this init parameter, here the temp copy.
        handler.setInitParameter("rootPath", dir.path)
        val server = HttpOlapServer(handler.servletContext)
        try {
            val info = JsonHelper.mapper.readTree(FileTool.getRuntimeInfo(server))
            // FreeSpace is a whole number of GB, such as "12 GB".
            assertTrue(info["FreeSpace"].asText().matches(Regex("\\d+ GB")), info.toString())
            assertEquals("2.1", info["Version"].asText())
            // Jars is a JSON string parsed again; it must not hold a Version key.
            assertFalse(JsonHelper.mapper.readTree(info["Jars"].asText()).has("Version"), info.toString())

            server.refreshSchedule(60)
            // The new interval is written back to web.xml as text.
            assertEquals("60", XmlTool.getInitParamByKey(File(dir, "conf/web.xml").path, "interval"))
        } finally {
            // Both members are closed in finally so failed checks do not leave them running.
            server.crontabJob.close()
            server.olapServer.close()
        }
    }

    @Test
    fun fileToolWritesRecoveryFilesMovesWithSkipSetAndDeletes() {
        val redo = File(dir, "redo").path
        // A second write of a.bak replaces the first; the shorter text leaves no tail of the
        // longer.
        FileTool.writeBackupFileToRedoDir("first, longer".byteInputStream(), redo, "a.bak")
        val file = FileTool.writeBackupFileToRedoDir("second".byteInputStream(), redo, "a.bak")
        assertEquals(File(redo, "recovery/a.bak"), file)
        assertEquals("second", file.readText())

        val src = File(dir, "src")
        listOf("a", "skip", "sub/b", "sub/skip", "all/c").forEach { File(src, it).apply { parentFile.mkdirs() }.writeText(it) }
        val target = File(dir, "target")
        // Names in the skip set stay behind at any depth; all becomes empty and is removed, sub
        // keeps sub/skip and stays.
        FileTool.moveDir(src, target, setOf("skip"))
        assertEquals(listOf("a", "all/c", "sub/b"), target.walk().filter { it.isFile }.map { it.relativeTo(target).path }.sorted().toList())
        assertEquals(listOf("skip", "sub/skip"), src.walk().filter { it.isFile }.map { it.relativeTo(src).path }.sorted().toList())
        assertFalse(File(src, "all").exists())
        // a target that is a file is refused
        assertThrows(IllegalArgumentException::class.java) { FileTool.moveDir(src, File(target, "a"), emptySet()) }

        // false empties src but keeps the directory; with the default, target itself is removed.
        assertTrue(FileTool.deleteDir(src, false))
        assertTrue(src.isDirectory && src.list()!!.isEmpty())
        assertTrue(FileTool.deleteDir(target))
        assertFalse(target.exists())
    }

    @Test
    fun xmlToolReadsAddsUpdatesAndDeletesContextParams() {
        // The file does not exist yet, so the first read finds no key and answers null.
        val xml = File(dir, "new/web.xml").apply { parentFile.mkdirs() }.path
        assertNull(XmlTool.getInitParamByKey(xml, "a"))
        XmlTool.addContextParameterItem(xml, "a", "1")
        XmlTool.addOrUpdateValue(xml, "b", "2")
        // Changes a from 1 to 3; b was added by addOrUpdateValue.
        XmlTool.findByKeyAndUpdateValue(xml, "a", "3")
        assertEquals(mapOf("a" to "3", "b" to "2"), XmlTool.getConfigPairs(xml))
        XmlTool.findByKeyAndDeleteItem(xml, "a")
        // A null value removes b.
        XmlTool.addOrUpdateValue(xml, "b", null)
        assertEquals(emptyMap<String, String>(), XmlTool.getConfigPairs(xml))
        // The file stays a web-app document with no params left.
        assertTrue(File(xml).readText().contains("<web-app"))
    }

    @Test
    fun securityManagerLogsInByRoleAndReadsUsersRolesAndProxyToken() {
        val hash = { user: String -> OlapSecurityManager.getEncryptionKey(user, "Pass1234") }
        val ini = File(dir, "shiro.ini")
        // plain has no role; the reader role has two permissions, admin has *.
        ini.writeText("[users]\nadmin = ${hash("admin")},admin\nreader1 = ${hash("reader1")},reader\nplain = ${hash("plain")}\n" +
                "[roles]\nadmin = *\nreader = cube:query,cube:isReady\n")
        val manager = OlapSecurityManager(ini.path)
        val basic = { user: String -> OlapSecurityManager.getBasicAuthorizationHeaderValue(user, "Pass1234") }

        assertEquals("reader1", manager.loginByRole(basic("reader1"), "reader").principal)
        // admin's * permission passes a role check for writer it does not hold; reader1 is
        // refused, and the message names writer.
        assertEquals("admin", manager.loginByRole(basic("admin"), "writer").principal)
        val refused = assertThrows(RuntimeException::class.java) { manager.loginByRole(basic("reader1"), "writer") }
        assertTrue(refused.message!!.contains("writer"), refused.message)

        // Returns the stored hash, not the password; an unknown user gives null.
        assertEquals(hash("reader1"), manager.getPasswordByUserName("reader1"))
        assertNull(manager.getPasswordByUserName("nobody"))
        assertEquals("reader", manager.getRolesByUserName("reader1"))
        // A user with no role gives an empty string; an unknown user gives null.
        assertEquals("", manager.getRolesByUserName("plain"))
        assertNull(manager.getRolesByUserName("nobody"))
        // Permissions follow the order of the roles given; the unknown role adds none.
        assertEquals(listOf("cube:query", "cube:isReady", "*"), manager.getPermissionsByRoles(arrayOf("reader", "nobody", "admin")))

        // The token is a Basic header for admin with the stored hash as password, and
        // loginByAuthorization with true accepts it.
        val token = manager.getProxyToken()
        assertEquals(OlapSecurityManager.getBasicAuthorizationHeaderValue("admin", hash("admin")), token)
        assertEquals("admin", manager.loginByAuthorization(token, true).principal)
    }
}
