/*
 * Exercises the server's olap commands over HTTP against one live server, with a runtime root
 * whose rule file holds two backup rules. With the per-class lifecycle, the fields are set up once
 * in order: rules are written, the server is started, and admin auth is taken. All tests then
 * share that server and its backup folder, and @AfterAll stops it. Each test posts a command
 * through run with the admin Basic header. It then checks the plain reply text, or, through
 * failsWith, a 500 whose JSON body carries a given message.
 */
package kd.bos.olap

import java.io.File
import java.text.MessageFormat
import java.time.LocalDate
import java.util.zip.ZipInputStream
import kd.bos.olap.tools.JsonHelper
import kd.bos.olap.tools.Res
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerCommandTest {
    /**
     * This must come before the server field, since initializers run top to bottom and the server
     * must launch with these rules present. "inc" fires every 2 seconds. "keep" fires only at
     * midnight on 1 January, so it stays as the rule that deleteJob must leave in the file.
     */
    private val root = ServerProcess.newRoot().apply {
        File(this, "conf/ruleFile.json").writeText("""[{"name":"inc","cron":"0/2 * * * * ?","backupType":"Increment"},
            {"name":"keep","cron":"0 0 0 1 1 ?","backupType":"Total"}]""")
    }
    private val server = ServerProcess.start(root)
    /**
     * The admin password is set once here, and the returned Basic header is reused by every call
     * through run.
     */
    private val auth = server.adminAuth()
    /**
     * backupOlap writes its files here, and the cleanup and scheduled-rule assertions list this
     * folder.
     */
    private val backups = File(root, "database/backup")

    @AfterAll
    fun stop() = server.close()

    /**
     * The command is posted under /olap/ with the shared auth, and headers carry the command's
     * parameters, e.g. backupType.
     */
    private fun run(command: String, headers: Map<String, String> = emptyMap(), body: String = "") = server.olap(command, auth, headers, body)

    /**
     * The reply body is passed as the assertion message, so a wrong status shows what the server
     * answered.
     */
    private fun failsWith(reply: ServerProcess.Reply, message: String) {
        assertEquals(500, reply.status, reply.text)
        assertEquals(message, JsonHelper.mapper.readTree(reply.text)["message"].asText())
    }

    @Test
    fun backupOlapWritesItsFileAndTotalsCleanOldBackups() {
        backups.mkdirs()
        val day = 86_400_000L
        val old = File(backups, "old.backup")
        // The recent file is 6 days old and the old file 10 days old. Every type must keep the
        // 6-day file, while Total and LockTotal remove the 10-day one, so their cutoff lies
        // between 6 and 10 days.
        val recent = File(backups, "recent.backup").apply { writeText("{}"); setLastModified(System.currentTimeMillis() - 6 * day) }
        for (type in listOf("Increment", "Total", "LockTotal")) {
            // writeText resets the modified time to now, so setLastModified has to follow it. The
            // file is rewritten on each pass so every type starts with a 10-day-old file.
            old.writeText("{}")
            old.setLastModified(System.currentTimeMillis() - 10 * day)
            assertEquals("true", run("backupOlap", mapOf("backupType" to type)).text)
            // Each backup file name starts with its type, e.g. "Total-".
            assertTrue(backups.list()!!.any { it.startsWith("$type-") })
            // Only Increment leaves old.backup in place, while Total and LockTotal delete it.
            assertEquals(type == "Increment", old.exists(), type)
            assertTrue(recent.exists())
        }
        failsWith(run("backupOlap"), "backupType is empty.")
        // Type names are matched case-sensitively: "total" is refused with a 500.
        assertEquals(500, run("backupOlap", mapOf("backupType" to "total")).status)
    }

    @Test
    fun benchmarkRunsAndLogsItsTime() {
        assertEquals("true", run("benchmark").text)
        // waitFor is used rather than a one-time check of output, because the reader thread may
        // not have appended the log line yet when the reply arrives.
        assertTrue(server.waitFor("Benchmark: wrote"), server.output)
    }

    @Test
    fun fileTreeListsFoldersLazyAndFilesWithTimeAndSize() {
        File(root, "tree/sub").mkdirs()
        File(root, "tree/f.txt").writeText("hello")
        val nodes = JsonHelper.mapper.readTree(run("fileTree", mapOf("directory" to "tree")).text)
        // Folders are listed before files, and paths are relative to the root with forward
        // slashes.
        assertEquals(listOf("tree/sub", "tree/f.txt"), nodes.map { it["path"].asText() })
        assertTrue(nodes[0]["lazyLoad"].asBoolean() && nodes[0]["tags"].isEmpty)
        assertFalse(nodes[1]["lazyLoad"].asBoolean())
        // A file's first tag holds today's date, and its second holds its size, 5 bytes for
        // "hello", written as ">5B<".
        assertTrue(nodes[1]["tags"][0].asText().contains(LocalDate.now().toString()), nodes.toString())
        assertTrue(nodes[1]["tags"][1].asText().contains(">5B<"), nodes.toString())
        // A directory that climbs out of the root is refused.
        assertEquals(500, run("fileTree", mapOf("directory" to "../")).status)
    }

    @Test
    fun downloadZipsTheListedFiles() {
        val reply = run("download", body = """["conf/web.xml","conf/shiro.ini"]""")
        // The zip is named after the first listed file plus today's date.
        assertEquals("attachment;filename=web.xml_${LocalDate.now()}.zip", reply.header("Content-Disposition"))
        // Entry names are read in order until nextEntry gives null, and they must keep their
        // root-relative paths.
        val names = ZipInputStream(reply.bytes.inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals(listOf("conf/web.xml", "conf/shiro.ini"), names)
        failsWith(run("download", body = "[]"), Res.HttpDownloadCommandExecutorException_1)
    }

    @Test
    fun deleteVersionRemovesAFolderUnderTheRootOnly() {
        File(root, "v1/sub").mkdirs()
        File(root, "v1/sub/f").writeText("x")
        // Files.createTempDirectory places this folder beside the root, so "../" plus its name
        // reaches it from inside the root.
        val outside = ServerProcess.tempDir("olap-outside")
        assertEquals("true", run("deleteVersion", mapOf("versionKey" to "v1")).text)
        assertFalse(File(root, "v1").exists())
        // The three refused keys are v1 (already gone), "." (the root itself) and a path out of
        // the root. For the last one, the message carries only the folder name, not the whole key.
        for ((key, name) in listOf("v1" to "v1", "." to ".", "../${outside.name}" to outside.name)) {
            failsWith(run("deleteVersion", mapOf("versionKey" to key)), MessageFormat.format(Res.HttpDeleteVersionCommandExecutorException_1, name))
        }
    }

    @Test
    fun scheduledRuleRunsOnItsCronAfterLockTotalBackupIsPreparedUntilDeleteJob() {
        // The test waits for the lock-total preparation log before looking for the first scheduled
        // run.
        assertTrue(server.waitFor("Lock total backup ready"), server.output)
        assertTrue(server.waitFor("backupLog - backup job inc (Increment) ended"), server.output)
        // The scheduled Increment run must have left its file in the backup folder.
        assertTrue(backups.list()!!.any { it.startsWith("Increment-") })

        // Splitting by the start line gives one more piece than there are starts; only the
        // difference before and after the delete is used.
        fun runs() = server.output.split("backup job inc (Increment) started").size
        val before = runs()
        assertEquals("true", run("deleteJob", mapOf("jobName" to "inc")).text)
        val rules = File(root, "conf/ruleFile.json").readText()
        // The rule file on disk is rewritten without "inc" but still holds "keep".
        assertTrue(!rules.contains("\"inc\"") && rules.contains("\"keep\""), rules)
        // a rule still scheduled every 2 s would start at least twice in 5 s; one run may have begun before the delete
        Thread.sleep(5000)
        assertTrue(runs() - before <= 1, server.output)
        // Deleting a rule that no longer exists fails.
        assertEquals(500, run("deleteJob", mapOf("jobName" to "inc")).status)
    }
}
