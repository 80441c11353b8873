// Stand-in for the storage engine (kd.bos.olapServer2): events, e.g. for exceptions no thread handled.
package kd.bos.olapServer2.common

import java.util.concurrent.CopyOnWriteArrayList

class Event<T> {
    private val handlers = CopyOnWriteArrayList<(Any?, T) -> Unit>()

    operator fun plusAssign(handler: (Any?, T) -> Unit) {
        handlers.add(handler)
    }

    fun raise(sender: Any?, args: T) {
        handlers.forEach { it(sender, args) }
    }
}

class UnhandledExceptionEventArgs(val exception: Throwable) {
    override fun toString() = exception.toString()

    companion object {
        val unhandledException = Event<UnhandledExceptionEventArgs>()
    }
}
