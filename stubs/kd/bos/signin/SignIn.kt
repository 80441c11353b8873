// Stand-in for the sign-in service that issues OAuth tokens for /mdd: signs a JWT with the key beside this file.
package kd.bos.signin

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.RSAPrivateKey
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.UUID

object SignIn {
    // Relative to the repo root, the working directory of the program and the tests.
    const val privateKeyPath = "stubs/kd/bos/signin/private_key.pem"

    /** The Authorization and Signature header values for a request as [name]. */
    fun headers(name: String = "admin"): Pair<String, String> {
        val jwt = JWT.create().withClaim("name", name).sign(Algorithm.RSA256(null, readPrivateKey()))
        val echo = UUID.randomUUID().toString().replace("-", "")
        val authorization = "OAuth " + Base64.getEncoder().encodeToString("$jwt:$echo".toByteArray())
        val digest = MessageDigest.getInstance("SHA-256").digest((authorization + echo).toByteArray())
        return authorization to digest.joinToString("") { "%02x".format(it) }
    }

    private fun readPrivateKey(): RSAPrivateKey {
        val pem = File(privateKeyPath).readText().replace(Regex("-----[A-Z ]+-----"), "")
        val spec = PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem))
        return KeyFactory.getInstance("RSA").generatePrivate(spec) as RSAPrivateKey
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val (authorization, signature) = headers(args.firstOrNull() ?: "admin")
        println("Authorization: $authorization")
        println("Signature: $signature")
    }
}
