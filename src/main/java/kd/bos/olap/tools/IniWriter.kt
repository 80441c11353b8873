/*
 * Writes an Ini out as UTF-8 text: each section becomes a [name] header followed by one name =
 * value line per entry, in the Ini's own iteration order.
 */
package kd.bos.olap.tools

import java.io.BufferedWriter
import java.io.OutputStreamWriter

import kd.bos.olapServer2.common.Paths
import kd.bos.security.config.Ini

object IniWriter {
    fun save(iniSource: Ini, file: String) {
        val stream = Paths.createOutputStream(file)
        BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192).use { writer ->
            iniSource.forEach { sectionName, section ->
                writer.append("[$sectionName]").appendln()
                section.forEach { name, value ->
                    writer.append("$name = $value").appendln()
                }
            }
        }
    }
}
