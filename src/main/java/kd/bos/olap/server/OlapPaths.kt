/*
 * Derives the server's folder layout from one root: conf and webapp folders beneath it, plus conf
 * files that are created from bundled classpath resources the first time they are requested.
 */
package kd.bos.olap.server

import java.io.File

class OlapPaths(val root: String) {
    val conf: String = File(root, "conf").path
    val webapp: String = File(root, "webapp").path
    val webXml: String = File(conf, "web.xml").path
    val shiroIni: String = File(conf, "shiro.ini").path
    /**
     * These are getters rather than stored values, so each access checks the file and restores it
     * if it was deleted.
     */
    val mddIni: String get() = fromResource("mdd.ini")
    val mddXml: String get() = fromResource("mdd.xml")
    val replicationXmlFile: String get() = fromResource("replication.xml")
    val ruleListFile: String get() = fromResource("ruleFile.json")

    // the conf file of that name, written from the default resource when it is missing
    private fun fromResource(name: String): String {
        val file = File(conf, name)
        if (!file.exists()) {
            // The !! throws a NullPointerException when no resource of that name is on the
            // classpath.
            val resource = OlapPaths::class.java.getResourceAsStream("/$name")!!
            file.parentFile.mkdirs()
            resource.use { input -> file.outputStream().use { input.copyTo(it) } }
        }
        return file.path
    }

    companion object {
        /**
         * The root is the JVM working directory at class load, made absolute.
         */
        val current: OlapPaths = OlapPaths(File(System.getProperty("user.dir")).absolutePath)
    }
}
