/*
 * Offers an interactive console tool that, once the operator confirms the service is stopped,
 * reads the shiro ini file and replaces the admin entry's password part with a newly encrypted
 * one. The admin entry is split at its first comma, and everything after that comma is kept
 * unchanged when the file is written back.
 */
package kd.bos.olap.server

import kd.bos.olap.tools.IniWriter
import kd.bos.olap.tools.OlapSecurityManager
import kd.bos.security.config.Ini

/**
 * 重置管理员密码工具类
 */
object OlapResetAdminPasswordMain {
    @JvmStatic
    @Throws(Exception::class)
    fun main(args: Array<String>) {
        println("###########################################################\n示例平台多维数据库重置管理员（admin）密码工具\n###########################################################")
        print("请确保当前多维数据库服务已停止\nY：多维数据库服务已停止，N：多维数据库服务未停止  （Y/N）:")
        // Any answer other than Y (case ignored), including end of input, exits without changes.
        if ("Y".equals(readLine(), ignoreCase = true)) {
            /*
             * 加载shiro配置
             */
            val ini = Ini.read(OlapPaths.current.shiroIni)
            val users = ini.getSection("users")
            val user = users["admin"] ?: throw RuntimeException("该服务中未设置管理员账号！")
            // Limit 2 keeps later commas intact, so "hash,role1,role2" becomes ["hash",
            // "role1,role2"].
            val userInfo = user.split(",", limit = 2)
            require(userInfo.size == 2)
            /*
             * 设置密码
             */
            println("请输入新的管理员（admin)密码，包含 8-16 个字符，其中至少 1 个大写字母，1 个小写字母和 1 个数字：")
            var newPassword: String
            while (true) {
                val line = readLine()
                // End of input exits without saving.
                if (line == null) {
                    println("密码输入不合法，请重新输入！")
                    return
                }
                newPassword = line
                try {
                    // A rejected password is signalled by an exception, whose message is shown
                    // before asking again.
                    OlapSecurityManager.checkPassword(newPassword)
                    break
                } catch (e: Exception) {
                    println(e.message + "请重新输入！")
                }
            }
            val encryptedPassword = OlapSecurityManager.getEncryptionKey("admin", newPassword)
            // 重新设置
            users["admin"] = "$encryptedPassword,${userInfo[1]}"
            IniWriter.save(ini, OlapPaths.current.shiroIni)
            println("重置管理员密码已完成，可以重启服务正常使用！")
        }
    }
}
