/*
 * Pairs each encoding constant with the lowercase token kept in code.
 */
package kd.bos.olap.server.session

enum class AcceptEncodingContext(val code: String) {
    NULL(""),
    LZ4("lz4"),
    GZIP("gzip"),
    DEFLATE("deflate")
}
