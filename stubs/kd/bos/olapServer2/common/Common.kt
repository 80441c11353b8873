// Stand-in for the storage engine (kd.bos.olapServer2): file paths, context stack, markers and the session type.
package kd.bos.olapServer2.common

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigDecimal

object Paths {
    fun get(first: String, vararg more: String): java.nio.file.Path = java.nio.file.Paths.get(first, *more)
    fun toFile(path: String): File = File(path)
    fun toFile(parent: String, child: String): File = File(parent, child)
    fun toFile(parent: File, child: String): File = File(parent, child)
    fun createInputStream(path: String): InputStream = FileInputStream(path)
    fun createInputStream(file: File): InputStream = FileInputStream(file)
    fun createOutputStream(path: String): OutputStream = FileOutputStream(path)
}

object OlapContext {
    private val stack = ThreadLocal.withInitial { ArrayList<Any>() }

    fun push(value: Any) {
        stack.get().add(value)
    }

    fun pop(value: Any) {
        val list = stack.get()
        val i = list.indexOfLast { it === value }
        if (i >= 0) list.removeAt(i)
    }

    fun clear() {
        stack.get().clear()
    }

    fun <T> tryGetContext(clazz: Class<T>): T? = stack.get().lastOrNull { clazz.isInstance(it) }?.let { clazz.cast(it) }
}

val dynamicCalcEnabled: Boolean = System.getProperty("dynamicCalc")?.startsWith("true") == true
val dynamicCalcAndStored: Boolean = System.getProperty("dynamicCalc") == "true&stored"

object undefined {
    override fun toString() = "#undefined"
}

object ignoreValue {
    override fun toString() = "#ignore"
}

interface ITempFolder {
    companion object {
        fun createTempFile(prefix: String, suffix: String): File = File.createTempFile(prefix, suffix)
    }
}

enum class CommandTypes { create, drop }

interface ISession {
    val id: Long
    var sandBoxIdentity: String?
}

internal val json: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
        .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
        .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)

internal fun toJson(value: Any): String = json.writeValueAsString(value)

// JSON reads whole numbers back as Int/Long: cell values are kept as BigDecimal
internal fun num(value: Any?): Any? = if (value is Number && value !is BigDecimal) BigDecimal(value.toString()) else value
