/*
 * Authenticates each request from its Authorization and Signature headers and answers every
 * failure with a JSON error body. isAccessAllowed gives no access on its own, so onAccessDenied
 * does the work. It checks the header shape, decodes the token after the OAuth prefix and verifies
 * the signature through OlapAuthSecurityManager. It then logs the current subject in with the
 * decoded JWT, and only a completed login returns true.
 */
package kd.bos.olap.server.security.filter

import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapAuthToken
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.dataSources.ExceptionInfo
import kd.bos.security.exceptions.AuthenticationException
import kd.bos.security.filter.AccessControlFilter
import kd.bos.security.utils.SecurityUtils
import org.owasp.encoder.Encode

class LoginAuthFilter : AccessControlFilter() {

    companion object {
        const val badRequestMessage = "400 BadRequest"

        const val unauthorizedMessage = "401 Unauthorized"

        /**
         * The response is cast to HttpServletResponse, so a null or non-HTTP response throws here.
         * The body is an ExceptionInfo holding the message and an empty list, serialised to JSON
         * and then HTML-encoded before it is written and flushed.
         */
        fun onAuthFail(response: ServletResponse?, message: String, status: Int) {
            val httpResponse = response as HttpServletResponse
            httpResponse.status = status
            httpResponse.contentType = "application/json"
            httpResponse.characterEncoding = "UTF-8"
            val outputStream = httpResponse.outputStream
            outputStream.println(Encode.forHtmlContent(JsonHelper.mapper.writeValueAsString(ExceptionInfo(message, ArrayList()))))
            httpResponse.outputStream.flush()
        }

    }

    /**
     * Returns false for every request, which leaves the decision to the header checks in
     * onAccessDenied.
     */
    override fun isAccessAllowed(request: ServletRequest, response: ServletResponse?, configValue: Array<String>?): Boolean {
        return false
    }

    override fun onAccessDenied(request: ServletRequest, response: ServletResponse, configValue: Array<String>?): Boolean {
        val httpRequest = request as HttpServletRequest
        val tokenHeader = httpRequest.getHeader("Authorization")
        val signature = httpRequest.getHeader("Signature")
        // Both headers must be present, and the token must start with "OAuth " (six characters),
        // which substring(6) strips below; for example "OAuth abc" passes "abc" on to
        // decodeBase64.
        if (tokenHeader.isNullOrEmpty() || signature.isNullOrEmpty() || !tokenHeader.startsWith("OAuth ")) {
            onAuthFail(response, unauthorizedMessage, HttpServletResponse.SC_UNAUTHORIZED)
            return false
        }
        try {
            val (jwtToken, echo) = OlapAuthSecurityManager.decodeBase64(tokenHeader.substring(6))
            OlapAuthSecurityManager.check(tokenHeader, echo, signature)
            val currentUser = SecurityUtils.getSubject() ?: throw RuntimeException("null")
            currentUser.login(OlapAuthToken("OAuth $jwtToken"))
            return true
        } catch (e: AuthenticationException) {
            //check BadRequest
            val causeMessage = e.cause?.message
            // A RuntimeException cause whose message carries the #TokenBuilderException100 marker
            // maps to 400 with that message appended; any other authentication failure maps to
            // 401.
            if (e.cause is RuntimeException && causeMessage?.contains("#TokenBuilderException100") == true) {
                onAuthFail(response, "$badRequestMessage:$causeMessage", HttpServletResponse.SC_BAD_REQUEST)
                return false
            }
            onAuthFail(response, "$unauthorizedMessage:$causeMessage", HttpServletResponse.SC_UNAUTHORIZED)
            return false
        } catch (ex: Exception) {
            // Any other exception, including the RuntimeException thrown above when there is no
            // subject, also answers 401.
            onAuthFail(response, "$unauthorizedMessage:${ex.message}", HttpServletResponse.SC_UNAUTHORIZED)
            return false
        }

    }

}
