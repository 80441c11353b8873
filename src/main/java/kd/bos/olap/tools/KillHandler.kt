package kd.bos.olap.tools

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.OlapWebServerMain
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import sun.misc.Signal

object KillHandler {
    fun registerSignal(name: String) {
        // This throws IllegalArgumentException for an unknown signal name or one the JVM keeps for
        // itself. Each signal received starts its own exit thread.
        Signal.handle(Signal(name)) {
            // exit on another thread: the signal thread must not block in the shutdown hooks;
            // not a daemon like the signal thread, so the JVM stays up until close() has saved
            thread(start = false, name = "olap-kill") {
                try {
                    OlapWebServerMain.currentServer?.stop()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                try {
                    HttpOlapServer.current.close()
                } catch (e: NullPointerException) {
                    // HttpOlapServer.current is not set yet: nothing to close
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                // The exit code is 0 even when stop or close failed, since their errors are only
                // printed. exitProcess runs the shutdown hooks.
                exitProcess(0)
            }.apply { isDaemon = false }.start()
        }
    }
}
