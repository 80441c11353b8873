/*
 * Moves the listed dimensions of the current cube between dynamic-calc and dynamic-calc-with-store
 * handling. Two comma-separated request properties become two lists. The exchange runs inside a
 * pushed OlapServerContext whose cacheRebuild flag follows whether this server is master. The
 * command can be cancelled and can time out.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.server.OlapServerContext

/**
 * 交换存储维度和动态维度的请求
 */
class ExchangeDCAndDCSCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {
    override fun getCommandStr(): String {
        return "{\"type\":\"exchangeDCAndDCS.v1\"}"
    }

    override fun getAction(): String {
        return "olap:exchangeDCAndDCS"
    }

    override val cmdName: String
        get() = "HttpExchangeDCAndDCSCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override val isSupportedTimeout: Boolean
        get() = true

    override fun executeCore(): String {
        val toDynamicCalcDims = olapAgency.request.getProperty("toDynamicCalcDims")
        val toDynamicCalcAndStoreDims = olapAgency.request.getProperty("toDynamicCalcAndStoreDims")
        // At least one of the two properties must hold text; the blank one is still passed on as
        // an empty list.
        if (toDynamicCalcDims.isBlank() && toDynamicCalcAndStoreDims.isBlank()){
            throw RuntimeException("Parameters all is blank, please specify dimensions.")
        }
        // split keeps spaces, so "a, b" gives "a" and " b".
        val dcs2DcWithStore = if (toDynamicCalcDims.isBlank()) emptyList() else toDynamicCalcDims.split(",")
        val dc2DcsWithStore = if (toDynamicCalcAndStoreDims.isBlank()) emptyList() else toDynamicCalcAndStoreDims.split(",")
        val context = OlapServerContext()
        context.cacheRebuild = server.isMaster
        // pop runs in finally so the context is removed even when the exchange throws.
        try {
            OlapContext.push(context)
            server.exchangeDCAndDCS(session, cubeName, dcs2DcWithStore, dc2DcsWithStore)
        } finally {
            OlapContext.pop(context)
        }
        return "true"
    }
}
