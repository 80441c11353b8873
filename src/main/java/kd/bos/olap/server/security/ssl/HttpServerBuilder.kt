/*
 * Creates the embedded Jetty server for one port, in plain HTTP, HTTPS only, or a mode that
 * accepts both on the same port. getHttpsConf reads the mode and the key store settings from the
 * config items and resolves their files against the config directory. It returns null whenever
 * HTTPS is not selected or its settings are blank, and build treats null like HttpOnly.
 */
package kd.bos.olap.server.security.ssl

import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.server.security.ssl.SupportHttpsEnum.HttpOnly
import kd.bos.olap.server.security.ssl.SupportHttpsEnum.HttpsAndHttp
import kd.bos.olap.server.security.ssl.SupportHttpsEnum.HttpsOnly
import kd.bos.olapServer2.common.Paths
import org.eclipse.jetty.http.HttpVersion
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.OptionalSslConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory

object HttpServerBuilder {


    fun build(port: Int, httpsConf: HttpsConf?): Server {
        if (httpsConf == null || httpsConf.supportHttpsEnum == HttpOnly) {
            return Server(port)
        }
        val server = Server()
        //HTTPS Configuration
        val httpConfig = HttpConfiguration()
        httpConfig.secureScheme = "https"
        httpConfig.securePort = port
        val src = SecureRequestCustomizer()
        httpConfig.addCustomizer(src)
        val httpConnectionFactory = HttpConnectionFactory(httpConfig)
        // The PKCS12 file at keyStorePath serves as both key store and trust store, and the single
        // password read from file unlocks both the store and its keys.
        val sslContextFactory = SslContextFactory.Server()
        sslContextFactory.keyStoreType = "PKCS12"
        sslContextFactory.keyStorePath = httpsConf.keyStorePath

        sslContextFactory.trustStorePath = httpsConf.keyStorePath
        sslContextFactory.setKeyStorePassword(httpsConf.keyStorePassword)
        sslContextFactory.setKeyManagerPassword(httpsConf.keyStorePassword)

        val sslConnectionFactory = SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString())

        // For HttpsAndHttp the OptionalSslConnectionFactory goes first: it inspects the first
        // bytes of each connection, hands TLS traffic to the SSL factory and passes plain traffic
        // straight to HTTP/1.1. HttpOnly has already returned above, so it is the value that would
        // reach the else branch.
        val serverConnector = when (httpsConf.supportHttpsEnum) {
            HttpsAndHttp -> {
                val optionalSslConnectionFactory = OptionalSslConnectionFactory(
                    sslConnectionFactory, HttpVersion.HTTP_1_1.asString()
                )
                ServerConnector(server, optionalSslConnectionFactory, sslConnectionFactory, httpConnectionFactory)
            }
            HttpsOnly -> {
                ServerConnector(server, sslConnectionFactory, httpConnectionFactory)
            }
            else -> {
                throw IllegalArgumentException("Failed requirement.")
            }
        }
        serverConnector.port = port
        server.addConnector(serverConnector)
        return server
    }

    fun getHttpsConf(confPath: String, configItems: WebOlapConfigItemCollection): HttpsConf? {
        // Matching is case-insensitive, so "HTTPS" selects HttpsOnly, and any unrecognised value
        // falls back to HttpOnly.
        val httpsEnum = when (configItems.httpsModeConfigItem.value.lowercase()) {
            "https" -> {
                HttpsOnly
            }
            "http&https" -> {
                HttpsAndHttp
            }
            else -> {
                //默认http only
                HttpOnly
            }
        }
        if (httpsEnum == HttpOnly) {
            return null
        }
        val keyStorePath = configItems.keyStorePathConfigItem.value
        val keyStorePassword = configItems.keyStorePasswordConfigItem.value
        // Blank key store settings disable HTTPS rather than failing.
        if (keyStorePath.isBlank() || keyStorePassword.isBlank()) {
            return null
        }
        val keyStoreFilePath = Paths.get(confPath, keyStorePath).toString()
        // The password config item names a file relative to confPath, not the password itself, and
        // only the first line of that file is used.
        val keyStorePasswordFilePath = Paths.get(confPath, keyStorePassword).toString()
        val password = Paths.createInputStream(keyStorePasswordFilePath).bufferedReader().use {
            it.readLine()
        }
        return HttpsConf(httpsEnum, keyStoreFilePath, password)
    }

    class HttpsConf(
            val supportHttpsEnum: SupportHttpsEnum,
            val keyStorePath: String,
            val keyStorePassword: String
    )
}
