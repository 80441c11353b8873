/*
 * Lists the three choices of protocol support: HTTP only, HTTPS only, or both.
 */
package kd.bos.olap.server.security.ssl

enum class SupportHttpsEnum {
    HttpOnly,
    HttpsOnly,
    HttpsAndHttp
}
