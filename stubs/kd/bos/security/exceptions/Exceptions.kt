// Stand-in for the security framework's exceptions (kd.bos.security): Apache Shiro's.
package kd.bos.security.exceptions

typealias AuthenticationException = org.apache.shiro.authc.AuthenticationException
typealias IncorrectCredentialsException = org.apache.shiro.authc.IncorrectCredentialsException
typealias UnknownAccountException = org.apache.shiro.authc.UnknownAccountException
typealias UnauthorizedException = org.apache.shiro.authz.UnauthorizedException
