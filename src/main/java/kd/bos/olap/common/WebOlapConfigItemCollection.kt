/*
 * Holds the server's named, typed settings with their defaults, and offers two plugin functions
 * that read and change them while the server runs. Each setting is a WebOlapConfigItem. Its update
 * trims the text and parses it through the subclass's parse, and keeps the old value when parsing
 * fails. The collection adds each item to a name-keyed map as its property is initialized, so the
 * map is complete once construction ends. Both function executors work on that same map, so a
 * change made through setConfigItem shows up in getters such as dataBasePath and in later
 * getConfigItems results.
 */
package kd.bos.olap.common

import java.io.File
import kd.bos.olap.server.OlapPaths
import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.function.FunctionInfo
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.LoggerFactory

/**
 * One setting. Subclasses only decide how text becomes a T; update decides whether that result
 * replaces value.
 */
abstract class WebOlapConfigItem<T>(val name: String, var value: T) {
    /**
     * Returns null for text that is not a valid T, which makes update keep the current value.
     */
    protected abstract fun parse(text: String): T?

    /**
     * null keeps the value; a text that cannot be parsed keeps it too and logs a warning
     */
    fun update(text: String?) {
        if (text == null) return
        // The text is trimmed first, so " 8091 " sets an IntConfigItem to 8091.
        val parsed = parse(text.trim())
        if (parsed == null) {
            logger.warn("the {} is set error value: {}, keep it: {}", name, text, value)
        } else {
            value = parsed
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(WebOlapConfigItem::class.java)
    }
}

class IntConfigItem(name: String, value: Int) : WebOlapConfigItem<Int>(name, value) {
    /**
     * Non-numeric or overflowing text such as "abc" or "99999999999" gives null, so the old value
     * stays.
     */
    override fun parse(text: String): Int? = text.toIntOrNull()
}

class BooleanConfigItem(name: String, value: Boolean) : WebOlapConfigItem<Boolean>(name, value) {
    /**
     * The text is lowercased before the strict parse, so "TRUE" and "True" are accepted while
     * "yes" or "1" give null.
     */
    override fun parse(text: String): Boolean? = text.lowercase().toBooleanStrictOrNull()
}

class StringConfigItem(name: String, value: String) : WebOlapConfigItem<String>(name, value) {
    /**
     * Any text is accepted, so update replaces a string setting whenever the text is non-null.
     */
    override fun parse(text: String): String = text
}

class WebOlapConfigItemCollection {
    /**
     * Keyed by item name in registration order; a second item with the same name would replace the
     * first.
     */
    private val _items = LinkedHashMap<String, WebOlapConfigItem<*>>()
    val items: Map<String, WebOlapConfigItem<*>> get() = _items

    /**
     * Called from the property initializers below, so each property both holds its item and
     * registers it in the map.
     */
    private fun <T : WebOlapConfigItem<*>> add(item: T): T {
        _items[item.name] = item
        return item
    }

    val portConfigItem = add(IntConfigItem("port", 8090))
    val tcpPortConfigItem = add(IntConfigItem("tcpPort", 0))
    val maxConnectSizeConfigItem = add(IntConfigItem("maxConnectSize", 100))
    val readerIdleTimeConfigItem = add(IntConfigItem("readerIdleTime", 600))
    val httpsEnabledConfigItem = add(BooleanConfigItem("httpsEnabled", false))
    val httpsModeConfigItem = add(StringConfigItem("httpsMode", "http"))
    val keyStorePathConfigItem = add(StringConfigItem("keyStorePath", ""))
    val keyStorePasswordConfigItem = add(StringConfigItem("keyStorePassword", ""))
    /**
     * Defaults to OlapPaths.current.root, the absolute working directory of the JVM.
     */
    val rootPathConfigItem = add(StringConfigItem("rootPath", OlapPaths.current.root))
    val autoMasterNodeConfigItem = add(BooleanConfigItem("autoMasterNode", false))
    val tempFolderPathConfigItem = add(StringConfigItem("tempFolderPath", ""))
    val minRetainFilesConfigItem = add(IntConfigItem("minRetainFiles", 3))
    val retainDaysConfigItem = add(IntConfigItem("retainDays", 7))
    val pluginsConfigItem = add(StringConfigItem("plugins", ""))
    // blank: rootPath/database
    val dataBasePathConfigItem = add(StringConfigItem("dataBasePath", ""))
    val cleanReplicationBackupDayConfigItem = add(IntConfigItem("cleanReplicationBackupDay", 7))

    val plugins: String
        get() = pluginsConfigItem.value

    /**
     * Computed on each read, so later changes to dataBasePath or rootPath take effect; for
     * example, a blank dataBasePath with rootPath /srv/olap gives /srv/olap/database.
     */
    val dataBasePath: String
        get() = dataBasePathConfigItem.value.ifBlank { File(rootPathConfigItem.value, "database").path }

    val cleanReplicationBackupDay: Int
        get() = cleanReplicationBackupDayConfigItem.value

    /**
     * Reads the live shared map, so each call reflects every earlier update.
     */
    class GetConfigItemsFunctionExecutor(private val items: Map<String, WebOlapConfigItem<*>>) : PluginFunctionExecutor() {
        override fun getName(): String = "getConfigItems"

        override fun getDescription(): String = "Lists the name and value of every config item."

        override fun execute(olapContext: OlapWorkspacePluginContext,
                             cubeContext: CubeWorkspacePluginContext?,
                             parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            val result = PropertyBag()
            // Each value is returned as its toString text (for example, port 8090 as "8090"),
            // matching the string result types declared in getFunctionInfo.
            items.values.forEach { result.set(it.name, it.value.toString()) }
            return result
        }

        override fun getFunctionInfo(): FunctionInfo {
            val info = FunctionInfo(getName(), getDescription(), false)
            // Declares one string result per item name, in registration order.
            items.keys.forEach { info.addResult(FunctionInfo.ResultItem(it, null, "string")) }
            return info
        }
    }

    class SetConfigItemFunctionExecutor(private val items: Map<String, WebOlapConfigItem<*>>) : PluginFunctionExecutor() {
        override fun getName(): String = "setConfigItem"

        override fun getDescription(): String = "Sets the value of one config item until the server stops."

        override fun execute(olapContext: OlapWorkspacePluginContext,
                             cubeContext: CubeWorkspacePluginContext?,
                             parameters: ImmutablePropertyBag): ImmutablePropertyBag {
            // A missing name parameter becomes an empty name, which matches no item, so the next
            // line throws.
            val name = parameters.get(PARAM_NAME)?.toString().orEmpty()
            val item = items[name] ?: throw RuntimeException("Unknown config item: $name")
            // A missing value passes null, which update ignores, and an unparsable value is only
            // logged, so in both cases the call succeeds and returns the unchanged value.
            item.update(parameters.get(PARAM_VALUE)?.toString())
            val result = PropertyBag()
            result.set(PARAM_NAME, item.name)
            // Returns the value as it is after update, so the caller can see whether the text was
            // accepted.
            result.set(PARAM_VALUE, item.value.toString())
            return result
        }

        override fun getFunctionInfo(): FunctionInfo {
            return FunctionInfo(getName(), getDescription(), false).
                    addParameter(FunctionInfo.ParameterItem(PARAM_NAME, "The config item name", "string", true, false)).
                    addParameter(FunctionInfo.ParameterItem(PARAM_VALUE, "The new value", "string", true, false)).
                    addResult(FunctionInfo.ResultItem(PARAM_NAME, null, "string")).
                    addResult(FunctionInfo.ResultItem(PARAM_VALUE, null, "string"))
        }

        companion object {
            private const val PARAM_NAME = "name"
            private const val PARAM_VALUE = "value"
        }
    }
}
