/*
 * Builds one-line audit messages that say who called which endpoint from which remote address, and
 * writes them to the "userLog" logger. Callers build the prefix with buildPreMessage, then pass it
 * to success or failed.
 */
package kd.bos.olap.server.security.log

import javax.servlet.http.HttpServletRequest
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olapServer2.common.Paths
import kd.bos.security.utils.SecurityUtils
import org.slf4j.LoggerFactory

class UserLogger(private val authSecurityManager: OlapAuthSecurityManager) {
    private val logger = LoggerFactory.getLogger("userLog")

    fun buildPreMessage(request: HttpServletRequest): String {
        val requestPath = request.pathInfo
        val sourceIp = request.remoteAddr
        val actionName = Paths.get(requestPath).fileName.toString()
        // The user name comes from the userName header only on paths containing "login".
        // Otherwise, or when that header is missing, it is parsed from the authenticated subject's
        // principals as a JWT checked with the public key, and it stays empty for unauthenticated
        // callers.
        var userName = if (requestPath.contains("login")) {
            request.getHeader("userName") ?: ""
        } else {
            ""
        }
        if (userName.isEmpty()) {
            val currentUser = SecurityUtils.getSubject()
            if (currentUser != null && currentUser.isAuthenticated) {
                userName = TokenBuilder.parser("${currentUser.principals}", authSecurityManager.getJwtPublicKey()).name
            }
        }
        // The checks run in order and the first path substring that matches wins; these account
        // operations add the target user and roles taken from headers, e.g. "alice request
        // /addNormalAccount from <address> create newUser[bob] roles[r1]".
        if (requestPath.contains("addNormalAccount")) {
            val newUsername = request.getHeader("newUserName") ?: ""
            val roles = request.getHeader("roles") ?: ""
            return "$userName request $requestPath from $sourceIp create newUser[$newUsername] roles[$roles]"
        }
        if (requestPath.contains("deleteNormalAccount")) {
            val delUserName = request.getHeader("deleteUserName") ?: ""
            return "$userName request $requestPath from $sourceIp delete user[$delUserName]"
        }
        if (requestPath.contains("modifyNormalAccountPassword")) {
            val normalUserName = request.getHeader("normalUserName") ?: ""
            return "$userName request $requestPath from $sourceIp modify user[$normalUserName] password"
        }
        if (requestPath.contains("modifyNormalAccountRoles")) {
            val normalUserName = request.getHeader("normalUserName") ?: ""
            val newRoles = request.getHeader("newRoles") ?: ""
            return "$userName request $requestPath from $sourceIp modify user[$normalUserName] roles[$newRoles]"
        }
        // The fallback ends with the last path segment, so "/api/query" gives "... from <address>
        // query".
        return "$userName request $requestPath from $sourceIp $actionName"
    }

    fun success(message: String) {
        logger.info("$message success")
    }

    fun failed(preMessage: String, message: String) {
        logger.error("{} failed:{}", preMessage, message)
    }
}
