/*
 * Wraps one token string and answers it as both the principal and the credentials for Shiro.
 */
package kd.bos.olap.server.security.auth

import org.apache.shiro.authc.AuthenticationToken

class OlapAuthToken(private val token: String) : AuthenticationToken {
    override fun getPrincipal(): Any = token

    override fun getCredentials(): Any = token
}
