/*
 * Declares a single execute call producing a result of type R.
 */
package kd.bos.olap.server.executor

interface IOlapExecutor<R> {

    fun execute(): R
}
