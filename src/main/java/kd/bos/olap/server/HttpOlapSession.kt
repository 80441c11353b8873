/*
 * Turns each POST to /olap/{command} into one command run by an executor chosen by name. post
 * adapts the servlet request and response to IOlapRequest and IOlapResponse. execute then opens a
 * logged-in OlapSession, parses the JSON body into the command's info type when it has one, and
 * runs the executor through an OlapAgency. A wrapper around the response notes whether the
 * executor opened the output stream, so a streamed body and a returned string are never both
 * written. The session is logged out on every path, and errors are rethrown to the registered
 * exception mapper.
 */
package kd.bos.olap.server

import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import com.fasterxml.jackson.module.kotlin.readValue
import kd.bos.olap.server.executor.*
import kd.bos.olap.server.session.AcceptEncodingContext
import kd.bos.olap.server.session.IOlapRequest
import kd.bos.olap.server.session.IOlapResponse
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.server.session.OlapSession
import kd.bos.olap.server.session.SessionInfo
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.BackupCommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.ExportCommandInfo
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SelectCommandInfo

/**
 * The REST entry of the commands: request headers are the request properties, the body is the
 * command JSON (or the import CSV), and a non-empty result is the body.
 */
@Path("/olap")
class HttpOlapSession(private val currentServer: HttpOlapServer) {

    /**
     * Every command shares this one route; the path segment selects both the executor and the body
     * type.
     */
    @POST
    @Path("/{command}")
    fun post(
        @PathParam("command") command: String,
        body: InputStream,
        @Context request: HttpServletRequest,
        @Context response: HttpServletResponse
    ): Response {
        val olapRequest = object : IOlapRequest {
            // A missing header falls back to the default, so getProperty never returns null here.
            override fun getProperty(name: String, defaultValue: String): String = request.getHeader(name) ?: defaultValue
            // For commands listed in bodyTypes, execute consumes the JSON body before the executor
            // runs; other commands, such as import, get the stream unread.
            override val inputStream: InputStream = body
        }
        val olapResponse = object : IOlapResponse {
            override fun setProperty(name: String, value: String?) = response.setHeader(name, value)
            override val outputStream: OutputStream
                get() = response.outputStream
        }
        try {
            val result = execute(currentServer, command, olapRequest, olapResponse)
            // An empty result writes nothing, so output the executor streamed, if any, is the
            // whole body.
            if (result.isNotEmpty()) {
                response.contentType = "text/plain; charset=UTF-8"
                response.outputStream.write(result.toByteArray(Charsets.UTF_8))
            }
            // The Response carries no entity, because the body has already been written to the
            // servlet output.
            return Response.ok().build()
        } catch (ex: Throwable) {
            // Output still in the buffer would be sent before the error body.
            if (!response.isCommitted) {
                response.reset()
            }
            // Rethrown so that ErrorMapper builds the error response, which can replace the body
            // only if nothing was committed.
            throw ex
        }
    }

    companion object {
        /**
         * The client version assumed when the clientVersion header is absent or empty.
         */
        val oneVersion: Version = Version.createVersion("1")

        /**
         * Commands that have a JSON body, and the type each body is read into; commands not listed
         * get null command info.
         */
        private val bodyTypes = mapOf(
            "metadata" to MetadataCommandInfo::class.java,
            "select" to SelectCommandInfo::class.java,
            "export" to ExportCommandInfo::class.java,
            "computing" to ComputingCommandInfo::class.java,
            "function" to FunctionCommandInfo::class.java,
            "backup" to BackupCommandInfo::class.java
        )

        /**
         * Runs the command; its result is "" when it streamed its output, so only one of them is the body.
         */
        fun execute(currentServer: HttpOlapServer, command: String, request: IOlapRequest, response: IOlapResponse): String {
            // Refuses new work as soon as shutdown begins, not only after it ends.
            if (currentServer.isClosing || currentServer.isClosed) {
                throw RuntimeException("The server is closed.")
            }
            val session = OlapSession(currentServer, true)
            // A missing or empty sandBoxIdentity header becomes null.
            session.sandBoxIdentity = request.getProperty("sandBoxIdentity").ifEmpty { null }
            try {
                // If building the session info or logging in throws, the body is never parsed, and
                // the finally block still logs out.
                session.login(createSessionInfo(request))
                // Commands without a body type, such as import or isReady, pass null command info
                // to the agency.
                val commandInfo = bodyTypes[command]?.let { JsonHelper.mapper.readerFor(it).readValue<Any>(request.inputStream) }
                // Set by the wrapper below the first time the executor asks for the output stream.
                var streamed = false
                val tracked = object : IOlapResponse {
                    override fun setProperty(name: String, value: String?) = response.setProperty(name, value)
                    // Asking for the stream is enough to count as streamed, even if nothing is
                    // written, so the returned string is then dropped.
                    override val outputStream: OutputStream
                        get() = response.outputStream.also { streamed = true }
                }
                val agency = OlapAgency(request.getProperty("cubeName"), commandInfo, session, request, tracked)
                val result = createExecutor(currentServer, command, agency).execute()
                // When the executor opened the stream, its returned text is dropped, so a body is
                // never part stream and part string.
                return if (streamed) "" else result
            } finally {
                // Runs on success and on every exception, including unknown commands and invalid
                // JSON.
                session.logout()
            }
        }

        private fun createSessionInfo(request: IOlapRequest): SessionInfo {
            // Only the first entry of the list is used; for example, "zh-CN,en;q=0.8" gives zh-CN.
            val language = request.getProperty("Accept-Language").substringBefore(',').trim()
            val clientVersion = request.getProperty("clientVersion")
            // the first encoding of the list that the server can write
            val encoding = request.getProperty("Accept-Encoding").split(',')
                .map { it.substringBefore(';').trim().lowercase() }
                .firstNotNullOfOrNull { code -> AcceptEncodingContext.values().firstOrNull { it != AcceptEncodingContext.NULL && it.code == code } }
            // When present, extProperties must be a JSON object of string values; a malformed one
            // makes readValue throw, which fails the request.
            val extProperties = request.getProperty("extProperties")
            // Empty headers map to defaults: the JVM locale, version 1, encoding NULL (also used
            // when no listed encoding matches), and null extension properties.
            return SessionInfo(
                request.getProperty("Authorization"),
                if (language.isEmpty()) Locale.getDefault() else Locale.forLanguageTag(language),
                if (clientVersion.isEmpty()) oneVersion else Version.createVersion(clientVersion),
                encoding ?: AcceptEncodingContext.NULL,
                if (extProperties.isEmpty()) null else JsonHelper.mapper.readValue<Map<String, String>>(extProperties)
            )
        }

        /**
         * Maps each command name to its executor. A new command needs a branch here, plus an entry
         * in bodyTypes if it has a JSON body. An unknown name throws after login, and execute's
         * finally block then logs out.
         */
        private fun createExecutor(currentServer: HttpOlapServer, command: String, agency: OlapAgency): AbstractCommandExecutor {
            return when (command) {
                "isReady" -> IsReadyCommandExecutor(currentServer, agency)
                "metadata" -> MetaCommandExecutor(currentServer, agency)
                "select" -> QueryCommandExecutor(currentServer, agency)
                "import" -> ImportCommandExecutor(currentServer, agency)
                "export" -> ExportCommandExecutor(currentServer, agency)
                "computing" -> ComputingCommandExecutor(currentServer, agency)
                "function" -> FunctionCommandExecutor(currentServer, agency)
                "backup" -> BackupCommandExecutor(currentServer, agency)
                "backupOlap" -> BackupOlapCommandExecutor(currentServer, agency)
                "benchmark" -> BenchmarkCommandExecutor(currentServer, agency)
                "cancel" -> CancelCommandExecutor(currentServer, agency)
                "cancelCubeTasks" -> CancelCubeTasksCommandExecutor(currentServer, agency)
                "cancelSingleTask" -> CancelSingleTaskCommandExecutor(currentServer, agency)
                "getCubeTaskCenter" -> CubeTaskCenterCommandExecutor(currentServer, agency)
                "deleteJob" -> DeleteJobCommandExecutor(currentServer, agency)
                "deleteVersion" -> DeleteVersionCommandExecutor(currentServer, agency)
                "download" -> DownloadCommandExecutor(currentServer, agency)
                "fileTree" -> FileTreeCommandExecutor(currentServer, agency)
                "exchangeDCAndDCS" -> ExchangeDCAndDCSCommandExecutor(currentServer, agency)
                "getDynamicCalcDimensions" -> GetDynamicCalcDimensionsExecutor(currentServer, agency)
                "close" -> CloseCommandExecutor(currentServer, agency)
                else -> throw RuntimeException("Unknown command: $command")
            }
        }
    }
}
