/*
 * Runs a select command and streams the result straight into the HTTP response, optionally
 * compressed. The compression mode comes from the request's accept-encoding context and is gated
 * by the client version held in OlapContext. executeCore sets the Content-Encoding header and
 * wraps the response stream to match. It then lets the server write through that stream and
 * finishes the compressor so its trailing data is flushed.
 */
package kd.bos.olap.server.executor

import java.util.zip.DeflaterOutputStream
import java.util.zip.GZIPOutputStream

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.HttpOlapSession
import kd.bos.olap.server.session.AcceptEncodingContext
import kd.bos.olap.server.session.AcceptEncodingContext.*
import kd.bos.olap.server.session.OlapAgency
import kd.bos.olap.tools.Res
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.transactions.TransactionTypes

import net.jpountz.lz4.LZ4BlockOutputStream

internal class QueryCommandExecutor(
    currentServer: HttpOlapServer,
    olapAgency: OlapAgency
) : AbstractCommandExecutor(
    currentServer, olapAgency
) {
    companion object {
        private val enableCompressionVersion: Version = Version.createVersion("2.1")
    }

    private var _cmdStr: String? = null
    override fun getCommandStr(): String {
        if (_cmdStr == null) {
            _cmdStr = command.toString()
        }
        return _cmdStr!!
    }
    override fun getAction(): String = "cube:query"
    override val cmdName: String get() = "HttpQueryCommandExecutor"
    override val command: SelectCommandInfo
        get() = super.command as SelectCommandInfo
    override val transactionType: Int
        get() = TransactionTypes.ReadOnlyTransaction.code or TransactionTypes.WriteTransaction.code
    /**
     * Timeouts apply only when dynamic calculation is enabled and the command keeps its results.
     */
    override val isSupportedTimeout: Boolean get() = dynamicCalcEnabled && !command.excludeDynamicCalcResult
    override val isSupportedCancel: Boolean
        get() = true
    override val isSupportSandbox: Boolean
        get() = true
    override val isSupportProfile: Boolean
        get() = true

    override fun executeCore(): String {
        // A query with more than one measure is rejected unless dynamic-calculation results are
        // excluded.
        if (command.measures.size > 1 && !command.excludeDynamicCalcResult) {
            throw Res.getRuntimeException(Res.QueryCommandExecutorException_1)
        }

        val zipMode = outputStreamZipMode
        if (zipMode === NULL) {
            // Without compression the header is set to null, so no encoding is announced.
            olapAgency.response.setProperty("Content-Encoding", null)
        } else {
            olapAgency.response.setProperty("Content-Encoding", zipMode.code)
        }

        val outputStream = olapAgency.response.outputStream
        val zipStream: java.io.OutputStream = when (zipMode) {
            NULL -> outputStream
            LZ4 -> LZ4BlockOutputStream(outputStream)
            GZIP -> GZIPOutputStream(outputStream)
            DEFLATE -> DeflaterOutputStream(outputStream)
        }
        server.queryStream(command, session, zipStream)
        // finish writes the compressor's remaining data and trailer without closing the response
        // stream.
        when (zipMode) {
            NULL -> {}
            LZ4 -> (zipStream as LZ4BlockOutputStream).finish()
            GZIP -> (zipStream as GZIPOutputStream).finish()
            DEFLATE -> (zipStream as DeflaterOutputStream).finish()
        }

        return ""
    }

    // 低于 2.1 的客户端（版本 1 除外）不压缩输出
    private val outputStreamZipMode: AcceptEncodingContext
        get() {
            // The client version must already be in OlapContext, and a missing one throws here.
            // For example, a 2.0 client gets no compression. The version equal to oneVersion, or
            // any client at 2.1 or above, uses its accepted encoding, or none if no encoding is
            // set.
            val clientVersion = OlapContext.tryGetContext(Version::class.java)!!
            if (clientVersion < enableCompressionVersion && clientVersion != HttpOlapSession.oneVersion) {
                return NULL
            }
            return OlapContext.tryGetContext(AcceptEncodingContext::class.java) ?: NULL
        }
}
