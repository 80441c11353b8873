/*
 * Serves the /account REST endpoints that set the admin password once, log users in, change
 * passwords and manage ordinary accounts. Accounts live in the "users" section of an Ini held by
 * the server's security manager. Each entry's value is an encrypted password, optionally followed
 * by a comma and a comma-separated role list. Every write in this class holds the security
 * manager's monitor, rebuilds the Ini with buildIni, edits it and passes it to updateAndSaveIni.
 * Endpoints that log a subject in log it out in a finally block, even when the operation then
 * throws.
 */
package kd.bos.olap.server

import java.util.HashMap
import javax.ws.rs.Consumes
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.olap.tools.Res
import kd.bos.security.config.Ini

@Path("/account")
class AccountService(olapServer: HttpOlapServer) {

    /**
     * Shared with the server; besides supplying the Ini and login calls, it is the monitor that
     * serialises every Ini edit made here.
     */
    private val securityManager = olapServer.securityManager

    @POST
    @Path("/adminHasSetPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun adminHasSetPassword(): Boolean {
        // Becomes true only after setAdminPassword succeeds.
        return securityManager.adminHasSetPassword
    }

    @POST
    @Path("/setAdminPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun setAdminPassword(@HeaderParam("password") password: String): String {
        // An empty password is rejected before the lock is taken, so the Ini is never read.
        if (password.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }

        // The flag check and the flag update sit under one lock, so two concurrent calls cannot
        // both pass; the second one sees true and throws AccountServiceException_1. The nested
        // lock inside modifyPassword is the same monitor, and Java monitors are reentrant.
        synchronized(securityManager) {
            if (securityManager.adminHasSetPassword) {
                throw Res.getRuntimeException(Res.AccountServiceException_1)
            }
            // Throws AccountServiceException_6 if the Ini has no "admin" entry, in which case the
            // flag stays false.
            modifyPassword("admin", password)
            securityManager.adminHasSetPassword = true
        }
        // The header is built from the plain password just set, not from its encrypted form.
        return OlapSecurityManager.getBasicAuthorizationHeaderValue("admin", password)
    }

    @POST
    @Path("/login")
    @Consumes(value = [MediaType.APPLICATION_JSON])
    @Produces(MediaType.TEXT_PLAIN)
    fun accountLogin(@HeaderParam("userName") userName: String, @HeaderParam("password") password: String): String {
        if (userName.isEmpty() || password.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }

        // login returns a pair; its second value, not the password the caller typed, goes into the
        // returned header.
        val (subject, encryptedPassword) = securityManager.login(userName, password)

        try {
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, encryptedPassword)
        } finally {
            // The subject is only needed to verify the credentials, so it is logged out once the
            // header string exists.
            subject.logout()
        }
    }

    @POST
    @Path("/modifyPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("oldPassword") oldPassword: String,
        @HeaderParam("newPassword") newPassword: String
    ): String {
        // oldPassword must equal the password decoded from the Authorization header exactly.
        // Otherwise the call fails with AccountServiceException_3 before newPassword is even
        // checked.
        val (userName, password) = OlapSecurityManager.getUserNameAndPassWord(authorization)
        if (password != oldPassword) {
            throw Res.getRuntimeException(Res.AccountServiceException_3)
        }
        if (newPassword.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // Logging in checks the header credentials against the stored account; only the subject is
        // kept so it can be logged out.
        val subject = securityManager.login(userName, password).first
        try {
            modifyPassword(userName, newPassword)
            // The client gets a header carrying the new password to use from now on; the user's
            // existing roles are kept by modifyPassword.
            return OlapSecurityManager.getBasicAuthorizationHeaderValue(userName, newPassword)
        } finally {
            subject.logout()
        }
    }

    @POST
    @Path("/addNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun addNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("newUserName") newUserName: String,
        @HeaderParam("newPassword") newPassword: String,
        @HeaderParam("roles") roles: String
    ): Boolean {
        if (newUserName.isEmpty() || newPassword.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        OlapSecurityManager.checkAccount(newUserName)
        val subject = securityManager.loginByAuthorization(authorization, true)
        try {
            synchronized(securityManager) {
                // The Ini is rebuilt inside the lock, so the duplicate check and the write see the
                // same state; an existing name fails with AccountServiceException_4.
                val ini = securityManager.buildIni()
                val userSection = ini.getSection("users")
                val oldPassword = userSection[newUserName]
                if (oldPassword != null) {
                    throw Res.getRuntimeException(Res.AccountServiceException_4, newUserName)
                }
                // For example, roles "r1,r2" gives the entry value "<encrypted>,r1,r2", while
                // empty roles store the encrypted password alone.
                val encryptedPassword = OlapSecurityManager.getEncryptionKey(newUserName, newPassword)
                if (roles.isEmpty()) {
                    userSection.put(newUserName, encryptedPassword)
                } else {
                    //检查角色合法性
                    checkRoles(ini, roles)
                    userSection.put(newUserName, "$encryptedPassword,$roles")
                }
                securityManager.updateAndSaveIni(ini)
            }
            return true
        } finally {
            subject.logout()
        }
    }

    @POST
    @Path("/getNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(value = [MediaType.APPLICATION_JSON])
    fun getNormalAccount(@HeaderParam("Authorization") authorization: String): Map<String, String> {
        val subject = securityManager.loginByAuthorization(authorization, true)
        try {
            // Nothing is modified here, so the current ini property is read directly, without
            // buildIni or the lock.
            val ini = securityManager.ini
            val userSection = ini.getSection("users")
            val userName2Roles = HashMap<String, String>()
            userSection.entries.forEach { user ->
                if (!OlapSecurityManager.specialUsers.contains(user.key)) {
                    // A limit of 2 splits off only the password, so "enc,r1,r2" maps to roles
                    // "r1,r2", and an entry with no comma maps to "". Special users are left out
                    // of the result.
                    val values = user.value.split(",", limit = 2)
                    if (values.size >= 2) {
                        userName2Roles[user.key] = values[1]
                    } else {
                        userName2Roles[user.key] = ""
                    }
                }
            }
            return userName2Roles
        } finally {
            subject.logout()
        }
    }

    @POST
    @Path("/deleteNormalAccount")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun deleteNormalAccount(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("deleteUserName") deleteUserName: String
    ): Boolean {
        if (deleteUserName.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        // Special users are refused before any login, so this endpoint can never remove them.
        if (OlapSecurityManager.specialUsers.contains(deleteUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, deleteUserName)
        }
        val subject = securityManager.loginByAuthorization(authorization, true)
        try {
            synchronized(securityManager) {
                val ini = securityManager.buildIni()
                val userSection = ini.getSection("users")
                // Deleting a name that is not in the users section fails with
                // AccountServiceException_6 instead of saving an unchanged Ini.
                val password = userSection[deleteUserName]
                if (password == null) {
                    throw Res.getRuntimeException(Res.AccountServiceException_6, deleteUserName)
                }
                userSection.remove(deleteUserName)
                securityManager.updateAndSaveIni(ini)
            }
            return true
        } finally {
            subject.logout()
        }
    }

    @POST
    @Path("/modifyNormalAccountPassword")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountPassword(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newPassword") newPassword: String
    ): Boolean {
        if (normalUserName.isEmpty() || newPassword.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, normalUserName)
        }

        val subject = securityManager.loginByAuthorization(authorization, true)
        try {
            // Goes through the private overload, so the user's roles survive and only the
            // encrypted password changes.
            modifyPassword(normalUserName, newPassword)
            return true
        } finally {
            subject.logout()
        }
    }

    @POST
    @Path("/modifyNormalAccountRoles")
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    fun modifyNormalAccountRoles(
        @HeaderParam("Authorization") authorization: String,
        @HeaderParam("normalUserName") normalUserName: String,
        @HeaderParam("newRoles") newRoles: String
    ): Boolean {
        if (normalUserName.isEmpty()) {
            throw Res.getRuntimeException(Res.AccountServiceException_2)
        }
        if (OlapSecurityManager.specialUsers.contains(normalUserName)) {
            throw Res.getRuntimeException(Res.AccountServiceException_5, normalUserName)
        }

        val subject = securityManager.loginByAuthorization(authorization, true)
        try {
            synchronized(securityManager) {
                val ini = securityManager.buildIni()
                val userSection = ini.getSection("users")
                val userInfo = userSection[normalUserName]
                if (userInfo == null) {
                    throw Res.getRuntimeException(Res.AccountServiceException_6, normalUserName)
                }

                // values[0] is the encrypted password. The new roles replace the old list
                // completely rather than being merged: "enc,r1" with newRoles "r2,r3" becomes
                // "enc,r2,r3", and an empty newRoles strips all roles.
                val values = userInfo.split(",", limit = 2)
                val mergedUserInfo = if (newRoles.isEmpty()) {
                    values[0]
                } else {
                    checkRoles(ini, newRoles)
                    "${values[0]},$newRoles"
                }

                userSection[normalUserName] = mergedUserInfo
                securityManager.updateAndSaveIni(ini)
            }
            return true
        } finally {
            subject.logout()
        }
    }

    /**
     * Each comma-separated name must be a key of the "roles" section. "admin" is refused first
     * with AccountServiceException_8, even if it is defined as a role. An unknown name fails with
     * AccountServiceException_7, and so does an empty piece such as the one in "r1,,r2", unless ""
     * is itself a key.
     */
    private fun checkRoles(ini: Ini, newRoles: String) {
        val realRoles = ini.getSection("roles").keys
        val newRolesSet = newRoles.split(",")
        for (newRole in newRolesSet) {
            if (newRole == "admin") {
                throw Res.getRuntimeException(Res.AccountServiceException_8)
            }
            if (!realRoles.contains(newRole)) {
                //角色不存在
                throw Res.getRuntimeException(Res.AccountServiceException_7, newRole)
            }
        }
    }

    /**
     * Takes its own lock so callers need not hold it; a missing user fails with
     * AccountServiceException_6 before anything is encrypted or saved.
     */
    private fun modifyPassword(userName: String, password: String) {
        synchronized(securityManager) {
            val ini = securityManager.buildIni()
            val userSection = ini.getSection("users")
            val userInfo = userSection[userName]
            if (userInfo == null) {
                throw Res.getRuntimeException(Res.AccountServiceException_6, userName)
            }
            // Keeps whatever follows the first comma, so "old,r1,r2" becomes "<new
            // encrypted>,r1,r2".
            val values = userInfo.split(",", limit = 2)
            val encryptedPassword = OlapSecurityManager.getEncryptionKey(userName, password)
            if (values.size >= 2) {
                userSection.put(userName, "$encryptedPassword,${values[1]}")
            } else {
                userSection.put(userName, encryptedPassword)
            }
            securityManager.updateAndSaveIni(ini)
        }
    }
}
