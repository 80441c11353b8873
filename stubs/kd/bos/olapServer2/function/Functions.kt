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

class FunctionInfo(val name: String, val description: String, val isCubeFunction: Boolean) {
    val parameters = ArrayList<ParameterItem>()
    val results = ArrayList<ResultItem>()

    fun addParameter(item: ParameterItem): FunctionInfo = apply { parameters.add(item) }

    fun addResult(item: ResultItem): FunctionInfo = apply { results.add(item) }

    class ParameterItem(val name: String, val description: String, val type: String, val required: Boolean, val isArray: Boolean)

    class ResultItem(val name: String, val description: String?, val type: String)
}
