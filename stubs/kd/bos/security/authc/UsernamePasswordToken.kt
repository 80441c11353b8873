// Stand-in for the security framework's user name/password token (kd.bos.security): Apache Shiro's.
package kd.bos.security.authc

typealias UsernamePasswordToken = org.apache.shiro.authc.UsernamePasswordToken
