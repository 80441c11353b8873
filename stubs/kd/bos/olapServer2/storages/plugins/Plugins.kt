// Stand-in for the storage engine (kd.bos.olapServer2): plugins of the server and their contexts.
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.ConcurrentHashMap
import kd.bos.olapServer2.function.PluginFunctionExecutor
import kd.bos.olapServer2.server.OlapServer

abstract class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext) {
    abstract val pluginKey: String

    open fun close() {}
}

class OlapPluginCollection(val context: OlapWorkspacePluginContext) {
    private val plugins = LinkedHashMap<String, OlapWorkspacePlugin>()

    @Synchronized
    fun add(plugin: OlapWorkspacePlugin) {
        plugins[plugin.pluginKey] = plugin
    }

    @Synchronized
    fun tryGet(key: String): OlapWorkspacePlugin? = plugins[key]

    val all: List<OlapWorkspacePlugin>
        @Synchronized get() = plugins.values.toList()
}

class OlapWorkspacePluginContext(val server: OlapServer) {
    val plugins = OlapPluginCollection(this)
    private val functions = ConcurrentHashMap<String, PluginFunctionExecutor>()

    fun registerFunctionExecutor(executor: PluginFunctionExecutor) {
        functions[executor.getName()] = executor
    }

    fun getFunctionExecutor(name: String): PluginFunctionExecutor? = functions[name]
}

class CubeWorkspacePluginContext(val cubeName: String)

class CommandExtendContext(val properties: Map<String, String>)
