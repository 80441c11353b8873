/*
 * Represents one client session of the HTTP OLAP server. login authenticates a subject once,
 * pushes the request's language, client version, encoding and any extension properties onto
 * OlapContext, and registers the session as current in the server's session container.
 * assertAction checks permissions against that subject. logout clears the context, logs the
 * subject out and ends the session in the container. A volatile flag lets another thread request
 * cancellation, which running work can poll through isCancel.
 */
package kd.bos.olap.server.session

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.executor.AbstractCommandExecutor
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.storages.plugins.CommandExtendContext
import kd.bos.security.exceptions.UnauthorizedException
import kd.bos.security.subject.ISubject
import kd.bos.security.utils.SecurityUtils

class OlapSession(private val currentServer: HttpOlapServer, override var autoCommit: Boolean) : IOlapSession {
    override var sandBoxIdentity: String? = null
    /**
     * Ids come from one counter shared by all sessions, so the first session gets 1, the next 2,
     * and so on.
     */
    override val id = sessionIdIncrementer.incrementAndGet()
    override var currentCommand: AbstractCommandExecutor? = null
    override val transactionHandler = TransactionHandler(currentServer.rollbackLog)
    private var currentUser: ISubject? = null

    /**
     * Volatile so that a cancel() from another thread is seen by the thread polling isCancel().
     */
    @Volatile
    private var cancelled: Boolean = false

    override fun login(sessionInfo: SessionInfo) {
        if (currentUser != null) {
            throw IllegalArgumentException("repeated login")
        }
        val authorization = sessionInfo.authorization
        if (OlapSecurityManager.isBasicProtocol(authorization)) {
            currentUser = currentServer.securityManager.loginByAuthorization(authorization)
        } else {
            // without basic authorization the subject of the current context is used
            currentUser = SecurityUtils.getSubject()
        }
        OlapContext.push(sessionInfo.acceptLanguage)
        OlapContext.push(sessionInfo.clientVersion)
        OlapContext.push(sessionInfo.acceptEncoding)
        val extProperties = sessionInfo.extProperties
        if (!extProperties.isNullOrEmpty())
            OlapContext.push(CommandExtendContext(extProperties))
        currentServer.sessionContainer.setCurrentSession(this)
    }

    override fun logout() {
        OlapContext.clear()

        currentUser?.logout()

        currentServer.sessionContainer.end()
    }

    override fun assertAction(action: String) {
        // Before login, currentUser is null, so the check gives null rather than true and the call
        // throws.
        if (currentUser?.isPermitted(action) == true) {
            return
        }
        throw UnauthorizedException(Res.HttpOlapSessionException_1)
    }

    fun isCancel(): Boolean {
        return cancelled
    }

    override fun cancel() {
        cancelled = true
    }


    companion object {
        private val sessionIdIncrementer = AtomicLong(0)
    }

    override fun close() {

    }
}
