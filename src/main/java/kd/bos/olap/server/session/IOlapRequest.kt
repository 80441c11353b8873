/*
 * Gives a request's named properties and its body stream. The one-argument getProperty uses an
 * empty default when the name is absent.
 */
package kd.bos.olap.server.session

import java.io.InputStream

interface IOlapRequest {
    fun getProperty(name: String): String = getProperty(name, "")

    fun getProperty(name: String, defaultValue: String): String

    val inputStream: InputStream
}
