// Stand-in for the security framework's utilities (kd.bos.security), over Apache Shiro.
package kd.bos.security.utils

import org.apache.shiro.crypto.hash.Sha512Hash

typealias ThreadContext = org.apache.shiro.util.ThreadContext

object SecurityUtils {
    // The subject bound to this thread, or null (the platform type lets callers treat it either way).
    fun getSubject() = ThreadContext.getSubject()

    fun sha512Hash(source: String, salt: String): String {
        return Sha512Hash(source, salt).toHex()
    }
}
