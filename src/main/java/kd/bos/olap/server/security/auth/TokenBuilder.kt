/*
 * Verifies a JWT against an RSA public key and returns the value of its name claim.
 */
package kd.bos.olap.server.security.auth

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTDecodeException
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object TokenBuilder {
    class TokenInfo(val name: String)

    /**
     * Verifies the RS256 token ("OAuth " prefix optional) with the Base64 X.509 public key.
     */
    fun parser(token: String, key: String): TokenInfo {
        /**
         * The MIME decoder skips characters outside the Base64 alphabet, such as line breaks in
         * the stored key.
         */
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getMimeDecoder().decode(key))) as RSAPublicKey
        val jwt = try {
            JWT.require(Algorithm.RSA256(publicKey, null)).build().verify(token.removePrefix("OAuth "))
        } catch (e: JWTDecodeException) {
            throw RuntimeException("#TokenBuilderException100: ${e.message}", e)
        }
        return TokenInfo(jwt.getClaim("name").asString())
    }
}
