/*
 * Starts an OLAP server on a conf written in an older layout and checks what the first start
 * rewrites: shiro.ini keeps only [users] and [roles] with hashed passwords, the shiro block leaves
 * web.xml, and mdd.ini and mdd.xml become the bundled resources. The class uses one instance
 * (PER_CLASS) and one root, and the two tests run in @Order, so the second works on the files the
 * first left behind. The second runs the password reset tool, then restarts and checks the conf
 * directory is byte for byte unchanged.
 */
package kd.bos.olap

import java.io.File
import java.util.concurrent.TimeUnit
import kd.bos.olap.ServerProcess.Companion.basic
import kd.bos.olap.tools.OlapSecurityManager.Companion.getEncryptionKey
import kd.bos.olap.tools.Res
import kd.bos.signin.SignIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** The old conf is upgraded by the first start; the reset tool then runs on it, and the second start changes nothing. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ConfigUpgradeTest {
    /**
     * One root for the whole class, so both ordered tests share this conf directory.
     */
    private val root = ServerProcess.newRoot()
    private val conf = File(root, "conf")
    private val shiroIni = File(conf, "shiro.ini")
    /**
     * Maps each conf file name to its full text, so a later snapshot can be compared as a whole;
     * the listing must not be null, so conf must exist.
     */
    private fun confFiles() = conf.listFiles()!!.associate { it.name to it.readText() }

    /**
     * Runs the reset main in its own JVM with root as working directory, feeds input as its
     * console answers and returns stdout and stderr merged.
     */
    private fun resetTool(input: String): String {
        val process = ProcessBuilder(ServerProcess.java("kd.bos.olap.server.OlapResetAdminPasswordMain"))
            .directory(root).redirectErrorStream(true).start()
        // Closing stdin after writing lets the tool see end of input instead of waiting for more
        // answers.
        process.outputStream.use { it.write(input.toByteArray()) }
        val out = process.inputStream.bufferedReader().readText()
        // Fails with the tool's output if it runs past 60 seconds, then requires exit code 0.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out)
        assertEquals(0, process.exitValue(), out)
        return out
    }

    @Test
    @Order(1)
    fun startUpgradesAnOldConf() {
        // Plain text passwords plus [main] and [urls] sections: the old form the start must
        // rewrite.
        shiroIni.writeText("[main]\nsecurityManager.realms = \$iniRealm\n[users]\nadmin = Admin1234,admin\nbob = Bob12345\n" +
            "[roles]\nadmin = *\n[urls]\n/** = authcBasic\n")
        val webXml = File(conf, "web.xml")
        val plain = webXml.readText()
        // Builds the old Shiro listener and filter block, each line indented four spaces, and
        // inserts it before the first servlet entry so the start has something to strip.
        val shiroBlock = listOf("<!-- shiro config start-->", "<listener>",
            "    <listener-class>org.apache.shiro.web.env.EnvironmentLoaderListener</listener-class>", "</listener>",
            "<filter>", "    <filter-name>ShiroFilter</filter-name>", "    <filter-class>org.apache.shiro.web.servlet.ShiroFilter</filter-class>",
            "</filter>", "<filter-mapping>", "    <filter-name>ShiroFilter</filter-name>", "    <url-pattern>/*</url-pattern>",
            "</filter-mapping>", "<!-- shiro config end -->").joinToString("") { "    $it\n" }
        webXml.writeText(plain.replace("    <servlet>\n", shiroBlock + "    <servlet>\n"))
        File(conf, "mdd.ini").writeText("[main]\njwtPublicKey = x\n")
        File(conf, "mdd.xml").writeText("<web-app/>\n")

        // After the start, [main] and [urls] are gone and each password is replaced by
        // getEncryptionKey of user and old password.
        ServerProcess.start(root).use { server ->
            assertEquals("[users]\nadmin = ${getEncryptionKey("admin", "Admin1234")},admin\nbob = ${getEncryptionKey("bob", "Bob12345")}\n" +
                "[roles]\nadmin = *\n", shiroIni.readText())
            // Trailing whitespace is ignored; otherwise web.xml must match its state before the
            // block was inserted.
            assertEquals(plain.trimEnd(), webXml.readText().trimEnd())
            for (name in listOf("mdd.ini", "mdd.xml")) {
                // Both stub files are overwritten with the classpath resources of the same name.
                assertEquals(javaClass.getResource("/$name")!!.readText(), File(conf, name).readText(), name)
            }
            assertEquals("true", server.olap("isReady", basic("admin", "Admin1234")).text)
            // Signed headers from SignIn must also be accepted on the mdd path.
            val (authorization, signature) = SignIn.headers("admin")
            assertEquals("true", server.post("/mdd/olap/isReady", mapOf("Authorization" to authorization, "Signature" to signature)).text)
        }
    }

    @Test
    @Order(2)
    fun resetToolStoresTheNewHashAndTheNextStartChangesNothing() {
        // Snapshot after the upgrade, to check the reset changes only the admin hash.
        val upgraded = shiroIni.readText()
        // Answering N must leave shiro.ini untouched.
        resetTool("N\n")
        assertEquals(upgraded, shiroIni.readText())
        // Answers Y, then short, then Reset1234; the output must carry Res.ShiroHelperException_4,
        // and only the admin hash changes, now made from Reset1234.
        val out = resetTool("Y\nshort\nReset1234\n")
        assertTrue(out.contains(Res.ShiroHelperException_4), out)
        assertEquals(upgraded.replace(getEncryptionKey("admin", "Admin1234"), getEncryptionKey("admin", "Reset1234")), shiroIni.readText())

        // Snapshot before restart: a second start on an upgraded conf must rewrite nothing.
        val files = confFiles()
        ServerProcess.start(root).use { server ->
            assertEquals("true", server.olap("isReady", basic("admin", "Reset1234")).text)
            // The old password no longer logs in and is answered with status 500.
            assertEquals(500, server.olap("isReady", basic("admin", "Admin1234")).status)
        }
        assertEquals(files, confFiles())
    }
}
