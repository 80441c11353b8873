/*
 * Sets up the Jersey application for the server. It registers the account and OLAP REST resources,
 * JSON support, an exception mapper and a user logging filter, all bound to one HttpOlapServer.
 * ErrorMapper turns any Throwable into an ExceptionInfo body with a status. UserLogFilter builds a
 * log message before matching and reports success or failure from the final status, taking the
 * failure text from that ExceptionInfo.
 */
package kd.bos.olap.server

import javax.servlet.ServletContext
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import kd.bos.olap.server.security.log.UserLogger
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.security.exceptions.AuthenticationException
import kd.bos.security.exceptions.UnauthorizedException
import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.server.ResourceConfig
import org.slf4j.LoggerFactory

/**
 * The Jersey application of both web apps (web.xml and mdd.xml). The first context that starts
 * creates the HttpOlapServer; every context serves the same one.
 */
class OlapWebApplication(@Context servletContext: ServletContext) : ResourceConfig() {

    companion object {
        /**
         * Read and written only inside the synchronized block, which also makes the written value
         * visible across threads.
         */
        private var serverCreated = false
        private val logger = LoggerFactory.getLogger(OlapWebApplication::class.java)
    }

    init {
        synchronized(OlapWebApplication::class.java) {
            if (!serverCreated) {
                // The server is built with the servlet context of whichever application starts
                // first.
                HttpOlapServer.current = HttpOlapServer(servletContext)
                serverCreated = true
            }
        }
        val server = HttpOlapServer.current
        register(AccountService(server))
        register(HttpOlapSession(server))
        register(JacksonFeature::class.java)
        // Maps Throwable, so the exceptions HttpOlapSession rethrows end up here.
        register(ErrorMapper())
        register(UserLogFilter(UserLogger(server.authSecurityManager)))
    }

    /**
     * Errors come back as ExceptionInfo JSON: 401 for authentication and authorization, 500 for
     * the rest; a WebApplicationException keeps its own status.
     */
    class ErrorMapper : ExceptionMapper<Throwable> {
        override fun toResponse(exception: Throwable): Response {
            val status = when (exception) {
                is WebApplicationException -> exception.response.status
                is AuthenticationException, is UnauthorizedException -> 401
                else -> 500
            }
            // Only server errors are logged with a stack trace; 401s and client-error statuses are
            // not.
            if (status >= 500) {
                logger.error("request failed", exception)
            }
            // Lists the cause chain below the top exception, one toString per level, while the top
            // exception supplies the message; for example, a RuntimeException caused by an
            // IOException gives one detail line.
            val details = generateSequence(exception.cause) { it.cause }.map { it.toString() }.toList()
            // Builds a new response, so even a WebApplicationException's own entity is replaced by
            // the ExceptionInfo JSON.
            return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(ExceptionInfo(exception.message ?: exception.javaClass.name, details)).build()
        }
    }

    /**
     * PreMatching makes the request filter run before resource matching.
     */
    @PreMatching
    class UserLogFilter(private val userLogger: UserLogger) : ContainerRequestFilter, ContainerResponseFilter {
        /**
         * Injected by Jersey so that it refers to the request being filtered, even though one
         * filter instance serves all requests.
         */
        @Context
        private lateinit var request: HttpServletRequest

        override fun filter(requestContext: ContainerRequestContext) {
            // A failure while building the message stores null, so user logging never fails the
            // request, and the response filter then skips it.
            requestContext.setProperty(PRE_MESSAGE, runCatching { userLogger.buildPreMessage(request) }.getOrNull())
        }

        override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
            // No pre-message, because building it failed, means nothing is logged for this
            // request.
            val preMessage = requestContext.getProperty(PRE_MESSAGE) as? String ?: return
            // Statuses below 400 count as success, so 3xx responses are logged as successes.
            if (responseContext.status < 400) {
                userLogger.success(preMessage)
            } else {
                val error = responseContext.entity as? ExceptionInfo
                // The message ErrorMapper put in ExceptionInfo is preferred; other error responses
                // fall back to the HTTP reason phrase, for example "Not Found" for 404.
                userLogger.failed(preMessage, error?.message ?: responseContext.statusInfo.reasonPhrase)
            }
        }

        private companion object {
            const val PRE_MESSAGE = "userLog.preMessage"
        }
    }
}
