/*
 * Integration tests of the account service through a started server. They cover setting the admin
 * password once, logins, password changes, adding readers and the checks on new accounts, and the
 * admin's list, change and delete operations, each compared with conf/shiro.ini. A failure is
 * matched by status 500 and by the JSON message built from the same Res texts. The class shares
 * one server. The @Order(1) test runs first, because methods without @Order get a later default
 * order.
 */
package kd.bos.olap

import java.io.File
import kd.bos.olap.ServerProcess.Companion.basic
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AccountServiceTest {
    private val server = ServerProcess.start()
    /**
     * Lazy, so the admin password is set only when auth is first read. The first test reads it
     * only after checking the state before any password exists.
     */
    private val auth by lazy { server.adminAuth() }

    @AfterAll
    fun stop() = server.close()

    private fun ok(reply: ServerProcess.Reply) = reply.text.also { assertEquals(200, reply.status, it) }
    private fun fails(reply: ServerProcess.Reply, message: String, vararg args: Any?) {
        assertEquals(500, reply.status, reply.text)
        // Formats the expected text with args through Res.getRuntimeException before comparing it
        // with the reply's message field.
        assertEquals(Res.getRuntimeException(message, *args).message, JsonHelper.mapper.readTree(reply.text)["message"].asText())
    }
    private fun login(user: String, password: String) =
        server.account("login", mapOf("userName" to user, "password" to password, "Content-Type" to "application/json"))
    private fun add(user: String, password: String, roles: String, caller: String = auth) = server.account("addNormalAccount",
        mapOf("Authorization" to caller, "newUserName" to user, "newPassword" to password, "roles" to roles))
    private fun iniUser(user: String) = File(server.root, "conf/shiro.ini").readLines()
        .firstOrNull { it.startsWith("$user = ") }?.substringAfter(" = ")
    private fun admin(name: String, headers: Map<String, String>) = server.account(name, headers + ("Authorization" to auth))

    @Test
    @Order(1)
    fun adminPasswordIsSetOnceThenLoginAnswersTheHash() {
        fails(login("admin", "Admin1234"), Res.ShiroHelperException_2)
        fails(server.account("setAdminPassword", mapOf("password" to "")), Res.AccountServiceException_2)
        // Reading auth here sets the admin password, so the next setAdminPassword is refused as
        // already set.
        auth
        fails(server.account("setAdminPassword", mapOf("password" to "Other1234")), Res.AccountServiceException_1)
        // login answers a Basic header built from the stored hash, which is the ini value before
        // the first comma, not from the plain password.
        assertEquals(basic("admin", iniUser("admin")!!.substringBefore(",")), ok(login("admin", "Admin1234")))
    }

    @Test
    fun modifyPasswordReplacesTheLogin() {
        ok(add("mod1", "Mod12345", "reader"))
        val change = mapOf("Authorization" to basic("mod1", "Mod12345"), "newPassword" to "New12345")
        fails(server.account("modifyPassword", change + ("oldPassword" to "Wrong123")), Res.AccountServiceException_3)
        // modifyPassword answers a Basic header of the new plain password, and the old password
        // stops working for login.
        assertEquals(basic("mod1", "New12345"), ok(server.account("modifyPassword", change + ("oldPassword" to "Mod12345"))))
        fails(login("mod1", "Mod12345"), Res.HttpCommandExecutorException_2)
        ok(login("mod1", "New12345"))
    }

    @Test
    fun addedReaderHasOnlyItsRolePermissions() {
        // the password rule allows a colon, and Basic authorization splits at the first one only
        assertEquals("true", ok(add("reader1", "Read:1234", "reader")))
        val reader = ok(login("reader1", "Read:1234"))
        // Both the login answer and a Basic header of the plain password are accepted.
        assertEquals("true", ok(server.olap("isReady", reader)))
        assertEquals("true", ok(server.olap("isReady", basic("reader1", "Read:1234"))))
        val json = mapOf("cubeName" to "acc", "Content-Type" to "application/json")
        ok(server.olap("metadata", auth, json, """{"action":"create","metadataType":"Cube","name":"acc","dimensions":["d"],"measures":["m"]}"""))
        assertEquals("d,m", ok(server.olap("select", reader, json, """{"dimensions":["d"],"measures":["m"]}""")).trim())
        // The reader role may query but may not import.
        assertEquals(401, server.olap("import", reader, mapOf("cubeName" to "acc"), "m,d\n5,a\n").status)

        // A two-letter name breaks the 3-to-16 rule.
        fails(add("ab", "Read1234", "reader"), Res.ShiroHelperException_3)
        fails(add("reader1", "Read1234", "reader"), Res.AccountServiceException_4, "reader1")
        fails(add("user2", "Read1234", "nosuch"), Res.AccountServiceException_7, "nosuch")
        fails(add("user2", "Read1234", "admin"), Res.AccountServiceException_8)
        // A non-admin caller cannot add accounts.
        fails(add("user2", "Read1234", "reader", reader), Res.ShiroHelperException_1)
    }

    @Test
    fun adminListsChangesAndDeletesNormalAccounts() {
        ok(add("norole", "Nor12345", ""))
        ok(add("member1", "Mem12345", "reader"))
        // Each [users] line of the form name = key,roles splits into at most three parts, so
        // several roles stay together in the third. A user with no roles maps to an empty text,
        // and admin is left out.
        val users = File(server.root, "conf/shiro.ini").readLines().dropWhile { it != "[users]" }.drop(1).takeWhile { !it.startsWith("[") }
            .map { it.split(" = ", ",", limit = 3) }.filter { it[0] != "admin" }.associate { it[0] to it.getOrElse(2) { "" } }
        assertEquals(mapOf("norole" to "", "member1" to "reader"), users.filterKeys { it == "norole" || it == "member1" })
        // getNormalAccount answers the same map as the file, with admin excluded.
        assertEquals(users, JsonHelper.mapper.readValue(ok(admin("getNormalAccount", emptyMap())), Map::class.java))

        ok(admin("modifyNormalAccountPassword", mapOf("normalUserName" to "member1", "newPassword" to "Mem56789")))
        // The stored value is getEncryptionKey of the name and the new password, followed by the
        // roles.
        assertEquals(OlapSecurityManager.getEncryptionKey("member1", "Mem56789") + ",reader", iniUser("member1"))
        ok(login("member1", "Mem56789"))

        val norole = ok(login("norole", "Nor12345"))
        // With no roles, the account can log in but gets 401 on a command.
        assertEquals(401, server.olap("isReady", norole).status)
        ok(admin("modifyNormalAccountRoles", mapOf("normalUserName" to "norole", "newRoles" to "reader")))
        assertEquals(",reader", iniUser("norole")!!.substring(128))
        // The same login answer passes once roles are set, so roles are looked up on each request
        // rather than fixed at login.
        assertEquals("true", ok(server.olap("isReady", norole)))

        ok(admin("deleteNormalAccount", mapOf("deleteUserName" to "norole")))
        assertNull(iniUser("norole"))
        fails(login("norole", "Nor12345"), Res.HttpCommandExecutorException_2)

        for ((name, key) in listOf("deleteNormalAccount" to "deleteUserName", "modifyNormalAccountPassword" to "normalUserName",
                "modifyNormalAccountRoles" to "normalUserName")) {
            // Both fields are sent each time, so every operation has the one it reads.
            val extra = mapOf("newPassword" to "Any12345", "newRoles" to "reader")
            // Each admin operation refuses the built-in admin and an unknown name.
            fails(admin(name, extra + (key to "admin")), Res.AccountServiceException_5, "admin")
            fails(admin(name, extra + (key to "ghost")), Res.AccountServiceException_6, "ghost")
        }
    }
}
