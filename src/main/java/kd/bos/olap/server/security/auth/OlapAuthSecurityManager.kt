/*
 * Helpers for signed OAuth headers. decodeBase64 splits a Base64 value into a token and an echo.
 * check compares the SHA-256 hex digest of the header plus the echo with the given signature.
 * getJwtPublicKey reads the verification key from mdd.ini through Ini.read on every call.
 */
package kd.bos.olap.server.security.auth

import java.security.MessageDigest
import java.util.Base64
import kd.bos.olap.server.OlapPaths
import kd.bos.security.config.Ini

class OlapAuthSecurityManager {
    companion object {
        /**
         * Base64 of "jwt:echo"; the split is at the last ':'.
         */
        fun decodeBase64(text: String): Pair<String, String> {
            val decoded = String(Base64.getDecoder().decode(text), Charsets.UTF_8)
            // With no ':' the index is -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            val index = decoded.lastIndexOf(':')
            return decoded.substring(0, index) to decoded.substring(index + 1)
        }

        fun check(authorization: String, echo: String, signature: String) {
            val digest = MessageDigest.getInstance("SHA-256").digest((authorization + echo).toByteArray(Charsets.UTF_8))
            // Each byte prints as two hex digits, so the digest text has 64 characters. Case is
            // ignored in the comparison.
            if (!digest.joinToString("") { "%02x".format(it) }.equals(signature, true)) {
                throw RuntimeException("signature check failed")
            }
        }
    }

    fun getJwtPublicKey(): String {
        return Ini.read(OlapPaths.current.mddIni).getSectionProperty("main", "jwtPublicKey")
    }
}
