/*
 * Drives each cube command of one running server over HTTP and checks both replies and side
 * effects: the transaction log, compressed bodies, trace history and backup files. One server
 * serves every test (PER_CLASS) and is closed in @AfterAll; each test creates its own cube name,
 * so tests do not see each other's data. Requests go through cmd, which always sends cubeName; ok
 * adds a 200 check and fails checks an error status and message.
 */
package kd.bos.olap

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.Socket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import net.jpountz.lz4.LZ4BlockInputStream
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CubeCommandTest {
    /**
     * Started when the single test instance is built and shared by every test.
     */
    private val server = ServerProcess.start()
    private val auth = server.adminAuth()
    private val json = ObjectMapper()
    /**
     * Three rows; with two dimensions each row is one cell.
     */
    private val rows = "amount,qty,year,region\n10,1,2023,east\n20,2,2023,west\n30,3,2024,east\n"

    @AfterAll
    fun stop() = server.close()

    /**
     * Later pairs win when keys repeat, so extra headers can replace cubeName.
     */
    private fun cmd(path: String, cube: String, body: String = "", vararg headers: Pair<String, String>) =
        server.olap(path, auth, mapOf("cubeName" to cube) + headers, body)

    private fun ok(path: String, cube: String, body: String = "", vararg headers: Pair<String, String>) =
        cmd(path, cube, body, *headers).also { assertEquals(200, it.status, it.text) }.text

    /**
     * Accepts any status of 400 or more; only the message text is checked.
     */
    private fun fails(message: String, path: String, cube: String, body: String = "", vararg headers: Pair<String, String>) {
        val reply = cmd(path, cube, body, *headers)
        assertTrue(reply.status >= 400, reply.status.toString())
        assertTrue(reply.text.contains(message), reply.text)
    }

    /**
     * Creates the cube with the standard schema and imports rows; a successful import answers
     * "true".
     */
    private fun cube(name: String) {
        ok("metadata", "", """{"action":"create","metadataType":"Cube","name":"$name","dimensions":["year","region"],"measures":["amount","qty"]}""")
        assertEquals("true", ok("import", name, rows))
    }

    private fun select(cube: String, filter: String = "{}") =
        ok("select", cube, """{"measures":["amount","qty"],"excludeDynamicCalcResult":true,"filter":$filter}""")

    /**
     * The per-cube transaction log, one JSON record per line, under the server root.
     */
    private fun log(cube: String) = File(server.root, "database/transactionLog/$cube.log").readLines()

    @Test
    fun metadataCreatesAndDropsCubesAndSandboxesWithoutLoggingSandboxCommands() {
        cube("meta")
        ok("metadata", "meta", """{"action":"create","metadataType":"Sandbox","name":"sb"}""")
        val sb = "sandBoxIdentity" to "sb"
        // The sandbox write sets qty to 5 for all three cells, yet the base cube still reads 1 on
        // the next select.
        ok("computing", "meta", """{"measure":"qty","filter":{},"value":5}""", sb)
        assertTrue(ok("select", "meta", """{"measures":["qty"]}""", sb).contains("2023,east,5"))
        assertTrue(select("meta").contains("2023,east,10,1"))
        ok("metadata", "meta", """{"action":"drop","metadataType":"Sandbox","name":"sb"}""", sb)
        val log = log("meta")
        // Two lines: the first has id 1 and mentions Cube, the second mentions Sandbox.
        assertEquals(2, log.size, log.toString())
        assertTrue(log[0].contains("\"id\":1") && log[0].contains("Cube") && log[1].contains("Sandbox"), log.toString())
        // After the sandbox is dropped, a select through it fails by name.
        fails("Sandbox not found: sb", "select", "meta", "{}", sb)
        ok("metadata", "meta", """{"action":"drop","metadataType":"Cube","name":"meta"}""")
        fails("Cube not found: meta", "select", "meta", "{}")
    }

    @Test
    fun importFindsMeasureColumnsAndReadsMarkersAndQuotedText() {
        cube("imp")
        // Over cell 2023,east, #undefined clears amount while #ignore keeps qty at 1; """t""" is a
        // quoted field kept as text and written back quoted.
        ok("import", "imp", "amount,qty,year,region\n#undefined,#ignore,2023,east\n\"\"\"t\"\"\",7,2025,north\n")
        // With measureSize 1 only the first column is a measure, so qty may be absent; 2024,west
        // gets no qty.
        assertEquals("true", ok("import", "imp", "amount,year,region\n40,2024,west\n", "measureSize" to "1"))
        // With measureSize 1, qty in the header is taken as a dimension the cube lacks.
        fails("Dimension not found: qty", "import", "imp", rows, "measureSize" to "1")
        // A non-numeric measure value fails the import and the message shows the whole CSV record.
        fails("In wrong format: CSVRecord [comment='null', recordNumber=1, values=[1, abc, 2026, east]]", "import", "imp",
            "amount,qty,year,region\n1,abc,2026,east\n")
        // Output columns are dimensions first, then measures, whatever the import order.
        assertEquals("year,region,amount,qty\n2023,east,,1\n2023,west,20,2\n2024,east,30,3\n2025,north,\"\"\"t\"\"\",7\n2024,west,40,\n",
            select("imp"))
    }

    @Test
    fun selectFiltersAndCompressesForNewClients() {
        cube("sel")
        val plain = ok("select", "sel", """{"measures":["amount"],"filter":{"region":["east"]}}""")
        assertEquals("year,region,amount\n2023,east,10\n2024,east,30\n", plain)
        // No excludeDynamicCalcResult here, so two measures are rejected.
        fails("Only one measure can be queried at a time", "select", "sel", """{"measures":["amount","qty"]}""")
        val body = """{"measures":["amount"],"filter":{"region":["east"]}}"""
        // 2.1 and later compress, and so does a client without a version (version 1)
        for ((encoding, version) in listOf("gzip" to "2.1", "deflate" to null, "lz4" to "2.1")) {
            // A null version adds no clientVersion header; listOfNotNull drops it.
            val reply = cmd("select", "sel", body, *listOfNotNull("Accept-Encoding" to encoding, version?.let { "clientVersion" to it }).toTypedArray())
            assertEquals(encoding, reply.header("Content-Encoding"))
            val input = reply.bytes.inputStream()
            // Decodes with the stream matching the advertised encoding; the result must equal the
            // plain body.
            val decoded = when (encoding) {
                "gzip" -> GZIPInputStream(input)
                "deflate" -> InflaterInputStream(input)
                else -> LZ4BlockInputStream(input)
            }
            assertEquals(plain, String(decoded.readBytes()))
        }
        // Client 2.0 gets an uncompressed body even though it accepts gzip.
        val old = cmd("select", "sel", body, "Accept-Encoding" to "gzip", "clientVersion" to "2.0")
        assertNull(old.header("Content-Encoding"))
        assertEquals(plain, old.text)
    }

    @Test
    fun exportWritesTheSelectedRowsAsCsv() {
        cube("exp")
        val export = ok("export", "exp", """{"measures":["amount","qty"],"filter":{"year":["2023"]}}""")
        // Compared with lines() because export ends rows with CRLF and select with LF.
        assertEquals(select("exp", """{"year":["2023"]}""").lines(), export.lines())
        assertTrue(export.startsWith("year,region,amount,qty\r\n2023,east,10,1"), export)
    }

    @Test
    fun computingAssignsMatchingCellsAndIsLogged() {
        cube("comp")
        // The traceId header is stored in the logged record.
        ok("computing", "comp", """{"measure":"qty","filter":{"region":["east"]},"value":42}""", "traceId" to "777")
        assertEquals("year,region,amount,qty\n2023,east,10,42\n2023,west,20,2\n2024,east,30,42\n", select("comp"))
        val record = json.readTree(log("comp").last())
        assertEquals(777, record["traceId"].asLong())
        // id 3: create is 1, import 2, this computing 3.
        assertEquals(3, record["id"].asLong())
        // The command is kept as a JSON string inside the record.
        assertTrue(record["command"].asText().contains("\"value\":42"), record.toString())
    }

    @Test
    fun functionsListAndSetConfigItemsAndTraceCellWrites() {
        fun function(name: String, parameters: String) = ok("function", "tr", """{"name":"$name","parameters":$parameters}""")
        // readerIdleTime starts at 600 and reads back 300 after setConfigItem, before any cube
        // named tr exists.
        assertEquals("600", json.readTree(function("getConfigItems", "{}"))["readerIdleTime"].asText())
        function("setConfigItem", """{"name":"readerIdleTime","value":"300"}""")
        assertEquals("300", json.readTree(function("getConfigItems", "{}"))["readerIdleTime"].asText())

        cube("tr")
        ok("computing", "tr", """{"measure":"qty","filter":{"year":["2023"],"region":["east"]},"value":9}""", "traceId" to "55")
        // A deadline one minute ahead, so both writes to the cell fall before it.
        val deadline = LocalDateTime.now().plusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        // cellKey is JSON escaped inside a JSON string; defaults pick cell 2023,east.
        fun trace(limit: String, token: String = "", cellKey: String = """{\"year\":\"2023\",\"region\":\"east\"}""", time: String = deadline) =
            cmd("function", "tr", """{"name":"queryTransactionTraceInfo","parameters":{"cellKey":"$cellKey","measureName":"qty",
                "deadlineTime":"$time","limit":"$limit","nextToken":"$token"}}""")
        val all = json.readTree(trace("10").text)
        // history is itself a JSON string and needs a second parse.
        val history = json.readTree(all["history"].asText())
        // Newest first: the computing (id 3) then the import (id 2).
        assertEquals(listOf(3L, 2L), history.map { it["id"].asLong() })
        // The import carried no traceId, so its record holds null.
        assertEquals(listOf(55L, null), history.map { it["traceId"].takeUnless { t -> t.isNull }?.asLong() })
        assertEquals(listOf("9", "1"), history.map { it["value"].asText() })
        assertTrue(history.all { it["time"].asText().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) }, history.toString())
        // An empty nextToken means no more pages.
        assertEquals("", all["nextToken"].asText())
        val first = json.readTree(trace("1").text)
        assertEquals(3, json.readTree(first["history"].asText())[0]["id"].asLong())
        // Passing the first page's token with limit 1 yields the next older record, id 2.
        val second = json.readTree(trace("1", first["nextToken"].asText()).text)
        assertEquals(2, json.readTree(second["history"].asText())[0]["id"].asLong())
        // These errors are checked in the reply text only, not its status.
        assertTrue(trace("1001").text.contains("limit 1001 is out of the range 0 to 1000."))
        assertTrue(trace("1", cellKey = "").text.contains("cellKey is empty."))
        assertTrue(trace("1", time = "2024/01/01").text.contains("deadlineTime must have the form yyyy-MM-dd HH:mm:ss."))
    }

    @Test
    fun exchangeMovesDimensionsBetweenDynamicSets() {
        cube("dc")
        // Both dimensions go to the dynamic calc set; moving region to the calc-and-store set
        // leaves year behind.
        ok("exchangeDCAndDCS", "dc", "", "toDynamicCalcDims" to "year,region")
        assertEquals("""{"dynamicCalcDimensions":["year","region"],"dynamicCalcAndStoreDimensions":[]}""", ok("getDynamicCalcDimensions", "dc"))
        ok("exchangeDCAndDCS", "dc", "", "toDynamicCalcAndStoreDims" to "region")
        assertEquals("""{"dynamicCalcDimensions":["year"],"dynamicCalcAndStoreDimensions":["region"]}""", ok("getDynamicCalcDimensions", "dc"))
        // A header holding only blank text is rejected.
        fails("Parameters all is blank", "exchangeDCAndDCS", "dc", "", "toDynamicCalcDims" to " ")
    }

    /**
     * A DirectFile backup returns the file in the body; its name is the cube plus fourteen digits
     * and .backup.
     */
    private fun download(cube: String): ByteArray {
        val reply = cmd("backup", cube, """{"target":{"type":"DirectFile"}}""")
        assertTrue(reply.header("Content-Disposition")!!.matches(Regex("attachment;filename=$cube-\\d{14}\\.backup")), reply.header("Content-Disposition"))
        return reply.bytes
    }

    @Test
    fun backupDownloadsTheCube() {
        cube("bk")
        // Three imported rows give three cells in the backup JSON.
        assertEquals(3, json.readTree(download("bk"))["cells"].size())
    }

    // smbd of Debian's samba, on its own port with SMB1 (jcifs 1.x speaks nothing newer)
    @Test
    fun backupWritesToAnSmbShare() {
        // Skipped rather than failed where smbd is absent.
        assumeTrue(File("/usr/sbin/smbd").canExecute(), "samba is not installed")
        val dir = ServerProcess.tempDir("smb")
        val port = ServerProcess.freePort()
        val share = File(dir, "share").apply { mkdirs() }
        val conf = File(dir, "smb.conf")
        // Keeps all of smbd's state under dir: each listed directory is made there with spaces
        // removed from its name.
        conf.writeText("[global]\nsmb ports = $port\nserver min protocol = NT1\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n" +
            "disable netbios = yes\nload printers = no\ndisable spoolss = yes\npassdb backend = tdbsam:$dir/passdb.tdb\n" +
            listOf("private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir")
                .joinToString("") { "$it = ${File(dir, it.replace(" ", "")).apply { mkdirs() }}\n" } + "log file = $dir/log\n[backup]\npath = $share\nread only = no\n")
        val user = System.getProperty("user.name")
        // With -s, smbpasswd reads the new password twice from stdin.
        val passwd = ProcessBuilder("smbpasswd", "-c", conf.path, "-a", "-s", user).redirectErrorStream(true).start()
        passwd.outputStream.use { it.write("Smb12345\nSmb12345\n".toByteArray()) }
        assertEquals(0, passwd.waitFor(), String(passwd.inputStream.readBytes()))
        // in its own process group: smbd signals its whole group when it stops
        val smbd = ProcessBuilder("smbd", "--foreground", "-s", conf.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "out")).start()
        try {
            // Polls the port every 100 ms for up to 20 seconds; fails early with smbd's output if
            // it exits.
            val end = System.currentTimeMillis() + 20_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                assertTrue(smbd.isAlive && System.currentTimeMillis() < end, File(dir, "out").readText())
                Thread.sleep(100)
            }
            cube("smb")
            val expected = download("smb")
            // The SMB target writes the file to the share and answers "true".
            assertEquals("true", ok("backup", "smb", """{"target":{"type":"SMBBackupFile","url":"127.0.0.1:$port/backup","userName":"$user","password":"Smb12345"}}"""))
            val file = share.listFiles()!!.single()
            assertTrue(file.name.matches(Regex("smb-\\d{14}\\.backup")), file.name)
            // The share file must equal the direct download byte for byte.
            assertEquals(String(expected), file.readText())
        } finally {
            // Stopped in finally so a failed check does not leave smbd running.
            smbd.destroy()
            smbd.waitFor()
        }
    }
}
