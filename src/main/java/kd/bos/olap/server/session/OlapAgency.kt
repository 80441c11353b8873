/*
 * Carries the cube name, command, session, request and response of one call into an executor.
 */
package kd.bos.olap.server.session

class OlapAgency(
    val cubeName: String,
    val commandInfo: Any?,
    val session: IOlapSession,
    val request: IOlapRequest,
    val response: IOlapResponse
)
