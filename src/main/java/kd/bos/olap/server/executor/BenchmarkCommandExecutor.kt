/*
 * Runs the server's benchmark task and publishes the running session's id in a shared flag for as
 * long as the task runs.
 */
package kd.bos.olap.server.executor

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.session.OlapAgency

class BenchmarkCommandExecutor(currentServer: HttpOlapServer, olapAgency: OlapAgency) : AbstractCommandExecutor(currentServer, olapAgency) {

    override fun getCommandStr(): String {
        return "{\"type\":\"benchmark.v1\"}"
    }

    override fun getAction(): String {
        return "olap:benchmark"
    }

    override val cmdName: String
        get() = "HttpBenchmarkCommandExecutor"

    override val isSupportedCancel: Boolean
        get() = true

    override fun executeCore(): String {
        try {
            runningBenchmark = olapAgency.session.id
            currentServer.olapServer.executeBenchmarkTask()
        } finally {
            // Reset in finally, so a failed or cancelled benchmark does not leave the flag set.
            runningBenchmark = -1
        }
        return "true"
    }

    companion object {
        /**
         * Volatile so other threads read the latest value; -1 means no benchmark is running,
         * otherwise it holds that benchmark's session id.
         */
        @Volatile
        var runningBenchmark = -1L
    }
}
