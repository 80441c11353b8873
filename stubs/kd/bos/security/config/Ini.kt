// Stand-in for the security framework's ini configuration (kd.bos.security), over Apache Shiro's Ini.
package kd.bos.security.config

import java.io.File
import kd.bos.security.mgt.DefaultSecurityManager
import kd.bos.security.realm.IniRealm

class Ini : org.apache.shiro.config.Ini() {
    companion object {
        fun read(path: String): Ini {
            val ini = Ini()
            File(path).reader(Charsets.UTF_8).use { ini.load(it) }
            return ini
        }

        fun createSecurityManager(ini: Ini): DefaultSecurityManager {
            return DefaultSecurityManager(IniRealm(ini))
        }
    }
}
