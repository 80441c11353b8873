package kd.bos.olap.server.session

import java.io.OutputStream

interface IOlapResponse {
    /**
     * Sets a header; it must be called before the body is written. A null value removes it.
     */
    fun setProperty(name: String, value: String?)

    val outputStream: OutputStream
}
