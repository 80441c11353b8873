/*
 * Returns the server's dynamic-calc dimension list for the current cube as the reply text,
 * unchanged. The request can be cancelled and can time out, and its command text is a fixed type
 * string.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

/**
 * 获取动态维度列表的请求
 */
class GetDynamicCalcDimensionsExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"getDynamicCalcDimensions.v1\"}"
    }

    override fun getAction(): String {
        return "olap:getDynamicCalcDimensions"
    }

    override val cmdName: String
        get() = "HttpGetDynamicCalcDimensionsExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        return server.getDynamicCalcDimensions(cubeName)
    }
}
