/*
 * Turns HTTP Basic Authorization headers and user name/password pairs into authenticated subjects,
 * checked against the users and roles in an INI file read from iniPath. Passwords are hashed with
 * the user name before the check, so callers may pass either a plain value or one already hashed.
 * updateAndSaveIni replaces the loaded Ini and the security manager's realm together, and the
 * lookup helpers read the "users" and "roles" sections of whichever Ini is current.
 */
package kd.bos.olap.tools

import java.io.UnsupportedEncodingException
import java.util.Base64

import kd.bos.olap.server.security.auth.RetryLimitCache
import kd.bos.security.authc.UsernamePasswordToken
import kd.bos.security.config.Ini
import kd.bos.security.exceptions.IncorrectCredentialsException
import kd.bos.security.exceptions.UnauthorizedException
import kd.bos.security.exceptions.UnknownAccountException
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.realm.IniRealm
import kd.bos.security.subject.ISubject
import kd.bos.security.utils.SecurityUtils
import kd.bos.security.utils.ThreadContext

class OlapSecurityManager(private val iniPath: String) {
    companion object {
        /**
         * The trailing space is part of the prefix, so "Basic" alone or "Basicxyz" is not treated
         * as Basic, and parsing skips exactly these six characters.
         */
        private const val BASIC_PROTOCOL = "Basic "
        const val ADMIN_ACCOUNT = "admin"
        const val ADMIN_ROLE = ADMIN_ACCOUNT
        val specialUsers: Set<String> = mutableSetOf("admin")

        /**
         * 是否 Basic 命令
         */
        fun isBasicProtocol(protocol: String?): Boolean {
            return protocol != null && protocol.startsWith(BASIC_PROTOCOL)
        }

        /**
         * 根据 用户名、密码获取 http:Authorization 的 header 值
         * @param username
         * @param password
         * @return
         */
        @Throws(UnsupportedEncodingException::class)
        fun getBasicAuthorizationHeaderValue(username: String, password: String): String {
            // Example: "ab" and "cd" give "Basic YWI6Y2Q=".
            val authorizationHeader = "$username:$password"
            return "${BASIC_PROTOCOL}${getBase64String(authorizationHeader)}"
        }

        private fun getBase64String(str: String): String {
            val bs: ByteArray = str.toByteArray()
            return String(Base64.getEncoder().encode(bs))
        }

        @Throws(UnsupportedEncodingException::class)
        fun getUserNameAndPassWord(authorization: String): Pair<String, String> {
            val baseCode = authorization.substring(BASIC_PROTOCOL.length)
            if (baseCode.isEmpty()) {
                throw UnauthorizedException(Res.HttpCommandExecutorException_1)
            }
            val bs: ByteArray = baseCode.toByteArray()
            val decoder = Base64.getDecoder()
            // The limit of 2 splits only on the first colon, so "u:p:x" yields user "u" and
            // password "p:x"; a decoded value with no colon fails the require below with
            // IllegalArgumentException.
            val values = String(decoder.decode(bs)).split(":", limit = 2)
            require(values.size == 2)
            return values[0] to values[1]
        }

        private fun getEncryptedPassword(userName: String, oldPassword: String): String {
            // A 128-character value is returned unchanged as already hashed, which lets
            // getProxyToken reuse a stored value; any other length is hashed.
            if (oldPassword.length == 128) { //已加密
                return oldPassword
            }
            return getEncryptionKey(userName, oldPassword)
        }

        /**
         * 用户密码加密
         * @param username 用户名
         * @param password 原密码
         * @return 加密后的密码
         */
        fun getEncryptionKey(username: String, password: String): String {
            // The user name is both part of the hashed text and the salt, so one password hashes
            // differently for different users.
            return SecurityUtils.sha512Hash("$username:$password", username)
        }

        fun checkAccount(name: String) {
            // Allows 3 to 16 characters: an alphanumeric first character followed by 2 to 15
            // letters, digits, underscores or hyphens; "ab" and "_abc" fail, "a_b" passes.
            val regex = Regex("^[a-zA-Z0-9][a-zA-Z0-9_-]{2,15}\$")
            if (!regex.matches(name)) {
                throw Res.getRuntimeException(Res.ShiroHelperException_3)
            }
        }

        fun checkPassword(password: String) {
            // Needs 8 to 16 non-whitespace characters with at least one lowercase letter, one
            // uppercase letter and one digit; "Abcdefg1" passes, "abcdefg1" fails.
            val regex = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[\\S]{8,16}\$")
            if (!regex.matches(password)) {
                throw Res.getRuntimeException(Res.ShiroHelperException_4)
            }
        }
    }

    /**
     * Volatile so that threads calling the lookup methods see the Ini swapped in by
     * updateAndSaveIni.
     */
    @Volatile
    private var _ini: Ini

    private val defaultSecurityManager: DefaultSecurityManager

    /**
     * While this is false, login(userName, password) rejects every login; init sets it false when
     * the admin password field is empty.
     */
    var adminHasSetPassword: Boolean = true

    val ini: Ini
        get() = _ini

    val retryLimitCache = RetryLimitCache()

    init {
        _ini = Ini.read(iniPath)
        defaultSecurityManager = Ini.createSecurityManager(_ini)
        val userSection = _ini.getSection("users")
        // The admin row has the form "password,roles"; without a comma the split gives one part
        // and construction fails.
        val values = userSection[ADMIN_ACCOUNT]?.split(",", limit = 2)
        if (values == null || values.size != 2) {
            throw RuntimeException("shiro.ini 文件异常！")
        }
        if (values[0].isEmpty()) {
            adminHasSetPassword = false
        }
    }

    fun buildIni(): Ini {
        return Ini.read(iniPath)
    }

    /**
     * Saves to disk, then swaps the in-memory Ini, then builds a new realm from it; without the
     * realm step, logins would still check the old users and roles.
     */
    fun updateAndSaveIni(newIni: Ini) {
        IniWriter.save(newIni, iniPath)
        this._ini = newIni
        defaultSecurityManager.realm = IniRealm(_ini)
    }


    /**
     * 通过 http:Authorization 的 header 值来授权
     * @param authorization header 的值
     * @throws RuntimeException 用户名或密码错误，拒绝登录
     * @return 无异常时返回 subject
     */
    fun loginByAuthorization(authorization: String, onlyAdmin: Boolean = false): ISubject {
        val user = login(authorization)
        // With onlyAdmin false any authenticated user is returned; with true, only holders of the
        // admin role.
        if (!onlyAdmin || user.hasRole(ADMIN_ROLE)) {
            return user
        }
        throw Res.getRuntimeException(Res.ShiroHelperException_1)
    }

    /**
     * 内部调用授权，校验用户是否为管理员或具有指定角色；非 Basic 协议时返回当前 subject。
     * @param authorization header 的值
     * @param role 角色
     * @throws RuntimeException 用户名或密码错误，拒绝登录
     * @return 无异常时返回 subject
     */
    fun loginByRole(authorization: String, role: String): ISubject {
        if (isBasicProtocol(authorization)) {
            val user = login(authorization)
            // The admin role passes for any requested role.
            if (user.hasRole(ADMIN_ROLE) || user.hasRole(role)) {
                return user
            }
            throw Res.getRuntimeException(Res.ShiroHelperException_5, role)
        }
        return SecurityUtils.getSubject()
    }

    /**
     * 通过 http:Authorization 的 header 值来授权
     * @param authorization header 的值
     * @return 无异常时返回 subject
     */
    private fun login(authorization: String): ISubject {
        // 线程上下文中已存在 SecurityManager 时拒绝服务
        if (isBasicProtocol(authorization)) {
            if (ThreadContext.getSecurityManager() != null) {
                throw RuntimeException("服务无法使用！请停止服务，确保服务配置文件 conf/web.xml 已删除 Shiro 相关配置，然后重启服务！")
            }
        }
        // Empty and non-Basic headers are rejected with distinct messages before any decoding.
        return when {
            authorization.isEmpty() -> {
                throw UnauthorizedException(Res.HttpCommandExecutorException_4)
            }

            !authorization.startsWith(BASIC_PROTOCOL) -> {
                throw UnauthorizedException(Res.HttpCommandExecutorException_5)
            }

            else -> {
                val (userName, password) = getUserNameAndPassWord(authorization)
                login(userName, password).first
            }
        }
    }

    /**
     * 通过 用户名、密码来登陆
     * @param userName 用户名
     * @param password 密码
     * @return 无异常时返回 subject 与加密后的密码
     */
    fun login(userName: String, password: String): Pair<ISubject, String> {
        if (!adminHasSetPassword) {
            throw Res.getRuntimeException(Res.ShiroHelperException_2)
        }
        // The token carries the hashed form, not the plain password; the pair returned below hands
        // that hashed value back to the caller.
        val encryptedPassword = getEncryptedPassword(userName, password)

        val token = UsernamePasswordToken(userName, encryptedPassword)
        try {
            val currentUser = defaultSecurityManager.login(null, token)
            return currentUser to encryptedPassword
        } catch (ex: Exception) {
            // Unknown account and wrong password map to the same message, so a caller cannot tell
            // which one failed; other failures keep their own message, which may be null.
            val errorMsg = when (ex) {
                is UnknownAccountException -> {
                    Res.HttpCommandExecutorException_2
                }

                is IncorrectCredentialsException -> {
                    Res.HttpCommandExecutorException_2
                }

                else -> {
                    ex.message
                }
            }
            throw RuntimeException(errorMsg)
        }
    }

    /**
     * 根据用户名获取密码
     */
    fun getPasswordByUserName(userName: String): String? {
        val userRow = getUserRowByUserName(userName)
        return if (userRow != null) {
            // Example: row "h,r1,r2" gives "h"; row ",r1" gives null, as does a user with no row.
            val values = userRow.split(",", limit = 2)
            if (values[0].isNotEmpty()) {
                values[0]
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * 根据用户名获取角色集
     */
    fun getRolesByUserName(userName: String): String? {
        val userRow = getUserRowByUserName(userName)
        if (userRow != null) {
            val values = userRow.split(",", limit = 2)
            // Returns everything after the first comma, e.g. "r1,r2" from "h,r1,r2", or "" when
            // the row has no comma.
            return values.getOrElse(1) { "" }
        }
        return null
    }

    /**
     * 通过用户名获取用户配置行
     */
    fun getUserRowByUserName(userName: String): String? {
        val users = ini.getSection("users")
        return users[userName]
    }

    /**
     * 根据角色集获取权限列表
     */
    fun getPermissionsByRoles(roles: Array<String>): ArrayList<String> {
        val permissionList = ArrayList<String>()
        val currentRoles = ini.getSection("roles")
        for (role in roles) {
            val permission = currentRoles[role]
            // Roles missing from the "roles" section or with an empty value are skipped;
            // permissions are appended in role order and duplicates are kept.
            if (permission != null && permission.isNotEmpty()) {
                permissionList.addAll(permission.split(","))
            }
        }
        return permissionList
    }


    /**
     * 获取管理员代理 token
     */
    fun getProxyToken(): String {
        val users = ini.getSection("users")
        val userRow = users[ADMIN_ACCOUNT] ?: throw RuntimeException("error,not found admin user.")
        val values = userRow.split(",", limit = 2)
        val password = values[0]
        if (password.isBlank()) {
            return ""
        }
        // A 128-character stored value is used as is, any other is hashed first, and the result
        // becomes the password in the Basic header.
        val encryptedPassword = getEncryptedPassword(ADMIN_ACCOUNT, password)
        return getBasicAuthorizationHeaderValue(ADMIN_ACCOUNT, encryptedPassword)
    }

}
