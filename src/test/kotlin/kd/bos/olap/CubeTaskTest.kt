/*
 * Checks that long cube tasks show up in the task center and that every cancel route ends them. A
 * cube named big is created at construction, and a one million row import is sent on another
 * thread; startImport polls getCubeTaskCenter until the task is listed, then a cancel call follows
 * and assertCancelled waits for the import's 500 reply. Tests share one server and one instance
 * and run in @Order, because the close in the second leaves the server refusing commands.
 */
package kd.bos.olap

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CubeTaskTest {
    private val server = ServerProcess.start()
    private val auth = server.adminAuth()
    // about a million rows: an import of several seconds
    private val big = buildString {
        append("amount,qty,year,region\n")
        // Row i=123456 reads 123456,1,y123,r456: 1000 years of 1000 regions, every cell distinct.
        for (i in 0 until 1_000_000) append(i).append(",1,y").append(i / 1000).append(",r").append(i % 1000).append('\n')
    }

    /**
     * Runs once, as the class has one instance; every cmd defaults to this cube.
     */
    init {
        cmd("metadata", "", """{"action":"create","metadataType":"Cube","name":"big","dimensions":["year","region"],"measures":["amount","qty"]}""")
    }

    @AfterAll
    fun stop() = server.close()

    private fun cmd(path: String, cube: String = "big", body: String = "", vararg headers: Pair<String, String>) =
        server.olap(path, auth, mapOf("cubeName" to cube) + headers, body)

    private fun tasks(): JsonNode = ObjectMapper().readTree(cmd("getCubeTaskCenter").text)

    /** Starts the large import in another request and answers it with its task, once listed. */
    private fun startImport(): Pair<CompletableFuture<ServerProcess.Reply>, JsonNode> {
        // Sent on the common pool so this thread can poll and cancel while it runs.
        val import = CompletableFuture.supplyAsync { cmd("import", body = big) }
        val end = System.currentTimeMillis() + 30_000
        while (tasks().isEmpty) {
            // Fails if the import ends before any task is listed, or after 30 seconds.
            assertTrue(!import.isDone && System.currentTimeMillis() < end, "no task listed")
            Thread.sleep(20)
        }
        // Queries the task center again; the first task listed is taken as the import's.
        return import to tasks()[0]
    }

    private fun assertCancelled(import: CompletableFuture<ServerProcess.Reply>) {
        // Waits up to 60 seconds for the cancelled import to answer.
        val reply = import.get(60, TimeUnit.SECONDS)
        assertEquals(500, reply.status)
        assertTrue(reply.text.contains("The task has been cancelled."), reply.text)
    }

    @Test
    @Order(1)
    fun eachCancelStopsTheRunningImport() {
        val (first, task) = startImport()
        // An unknown or empty sessionId answers empty text and the task stays listed unchanged.
        for (id in listOf("999999", "")) assertEquals("", cmd("cancel", headers = arrayOf("sessionId" to id)).text)
        assertEquals(task, tasks()[0])
        assertEquals(200, cmd("cancel", headers = arrayOf("sessionId" to task["sessionId"].asText())).status)
        assertCancelled(first)

        val (second, _) = startImport()
        // Cancels every task of the cube at once.
        assertEquals("true", cmd("cancelCubeTasks").text)
        assertCancelled(second)

        val (third, last) = startImport()
        // Cancels one task found by its partitionId and taskId from the listing.
        val single = cmd("cancelSingleTask", headers = arrayOf("partitionId" to last["partitionId"].asText(), "taskId" to last["taskId"].asText()))
        assertEquals("true", single.text)
        assertCancelled(third)
        // After three cancels nothing remains listed.
        assertTrue(tasks().isEmpty)
    }

    @Test
    @Order(2)
    fun closeWaitsForTheOtherSessionsThenRefusesCommands() {
        val (import, _) = startImport()
        // Close answers "true" only after the running import has been cancelled; every later
        // command is refused.
        assertEquals("true", cmd("close").text)
        assertCancelled(import)
        val refused = cmd("isReady")
        assertEquals(500, refused.status)
        assertTrue(refused.text.contains("The server is closed."), refused.text)
    }
}
