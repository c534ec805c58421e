/*
 * Builds a user from a compact JWS by decoding its payload into AccessToken with Gson. It exposes
 * the profile, rights and uuid, and reports whether the token has expired. The token is decoded
 * during construction, so a failed decode reaches the caller as a UserException from the
 * constructor.
 */
package com.renreria.nimbus.authentication

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renreria.nimbus.authentication.models.user.AccessToken
import com.renreria.nimbus.authentication.models.user.Profile
import com.renreria.nimbus.authentication.utils.UserException
import java.util.concurrent.TimeUnit
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException

class NimbusUser(jsonWebToken: String) {

    /**
     * Must be initialized before profile, rights and userId, because all three read from it.
     */
    private val accessToken: AccessToken = decodeToken(jsonWebToken)

    val profile: Profile = accessToken.profile

    val rights: List<String> = accessToken.rights

    val userId: String = accessToken.uuid

    /**
     * expirationDate is read as seconds and converted to milliseconds to match currentTimeMillis.
     * For example, 1,000 s becomes 1,000,000 ms, and the session counts as expired only once the
     * clock is strictly past that value.
     */
    fun hasLoginSessionExpired() = TimeUnit.SECONDS.toMillis(accessToken.expirationDate) < System.currentTimeMillis()

    /**
     * jose4j splits the token and the payload segment is Base64-URL decoded into UTF-8 JSON, then
     * parsed. Every parse failure produces the same generic message. After parsing, the token must
     * have a non-blank uuid and a non-empty rights list.
     */
    @Throws(UserException::class)
    private fun decodeToken(jsonWebToken: String): AccessToken {
        val payloadData: String?
        try {
            val jws = JsonWebSignature()
            jws.compactSerialization = jsonWebToken

            @Suppress("BlockingMethodInNonBlockingContext")
            payloadData = String(
                Base64.decode(jws.encodedPayload, Base64.URL_SAFE),
                Charsets.UTF_8
            )
        } catch (e: JoseException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        } catch (e: InvalidJwtException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        } catch (e: MalformedClaimException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        }

        val decodedNimbusUser: AccessToken
        try {
            @Suppress("BlockingMethodInNonBlockingContext")
            decodedNimbusUser = Gson().fromJson(payloadData, AccessToken::class.java)
        } catch (e: JsonSyntaxException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        }

        // isNullOrBlank also catches a uuid missing from the JSON, which Gson leaves null.
        if (decodedNimbusUser.uuid.isNullOrBlank()) {
            throw UserException("$INVALID_TOKEN_PAYLOAD_DATA empty uuid")
        }

        // An empty rights list is rejected, so every instance has at least one right.
        if (decodedNimbusUser.rights.isNullOrEmpty()) {
            throw UserException("$INVALID_TOKEN_PAYLOAD_DATA no rights")
        }

        return decodedNimbusUser
    }

    companion object {
        private const val INVALID_TOKEN_PAYLOAD = "Invalid access token payload data!"
        /**
         * Prefix for messages about one field; a reason follows it, as in "…data: no rights".
         */
        private const val INVALID_TOKEN_PAYLOAD_DATA = "Invalid access token payload data:"
    }

}
