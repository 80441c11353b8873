package kd.bos.olap.server.security.auth

import kd.bos.olap.server.HttpOlapServer
import org.apache.shiro.authc.AuthenticationInfo
import org.apache.shiro.authc.AuthenticationToken
import org.apache.shiro.authc.SimpleAuthenticationInfo
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher
import org.apache.shiro.authz.AuthorizationInfo
import org.apache.shiro.authz.SimpleAuthorizationInfo
import org.apache.shiro.realm.AuthorizingRealm
import org.apache.shiro.subject.PrincipalCollection

/**
 * The realm of /mdd (mdd.ini [main] mddRealm): the principal is the "OAuth <jwt>" token; roles and
 * permissions are those of the token's user name in shiro.ini.
 */
class OlapAuthRealm : AuthorizingRealm(AllowAllCredentialsMatcher()) {
    private val authSecurityManager = OlapAuthSecurityManager()

    override fun supports(token: AuthenticationToken?): Boolean {
        return token is OlapAuthToken
    }

    override fun doGetAuthenticationInfo(token: AuthenticationToken): AuthenticationInfo {
        // A token that fails to parse throws here and becomes the cause of the AuthenticationException.
        TokenBuilder.parser(token.principal as String, authSecurityManager.getJwtPublicKey())
        // Principal and credentials are the same token string, and AllowAllCredentialsMatcher
        // accepts them, so the parse above is the only check.
        return SimpleAuthenticationInfo(token.principal, token.credentials, name)
    }

    override fun doGetAuthorizationInfo(principals: PrincipalCollection): AuthorizationInfo {
        // The token is verified again on every authorization lookup. Its "name" claim selects the
        // shiro.ini user.
        val userName = TokenBuilder.parser(principals.primaryPrincipal as String, authSecurityManager.getJwtPublicKey()).name
        val securityManager = HttpOlapServer.current.securityManager
        // Roles are the user's comma-separated list. A user with no entry gets no roles and so no
        // permissions.
        val roles = securityManager.getRolesByUserName(userName)?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        val info = SimpleAuthorizationInfo(roles.toSet())
        info.stringPermissions = securityManager.getPermissionsByRoles(roles.toTypedArray()).map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        return info
    }
}
