// Stand-in for the storage engine (kd.bos.olapServer2): functions that plugins register.
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

abstract class PluginFunctionExecutor {
    abstract fun getName(): String
    abstract fun getDescription(): String
    abstract fun execute(olapContext: OlapWorkspacePluginContext, cubeContext: CubeWorkspacePluginContext?, parameters: ImmutablePropertyBag): ImmutablePropertyBag
    abstract fun getFunctionInfo(): FunctionInfo
}

// nothing reads a function's description back, so it is not kept
class FunctionInfo(name: String, description: String, isCubeFunction: Boolean) {
    fun addParameter(item: ParameterItem): FunctionInfo = this

    fun addResult(item: ResultItem): FunctionInfo = this

    class ParameterItem(name: String, description: String, type: String, required: Boolean, isArray: Boolean)

    class ResultItem(name: String, description: String?, type: String)
}
