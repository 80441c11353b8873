/*
 * Holds the values given to IOlapSession.login: the authorization text, locale, client version,
 * accepted encoding and optional extra properties.
 */
package kd.bos.olap.server.session

import java.util.Locale
import kd.bos.olapServer2.common.Version

class SessionInfo(
    val authorization: String,
    val acceptLanguage: Locale,
    val clientVersion: Version,
    val acceptEncoding: AcceptEncodingContext,
    val extProperties: Map<String, String>?
)
