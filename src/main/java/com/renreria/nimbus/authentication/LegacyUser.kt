/*
 * Builds a user from a compact JWS string: it reads the token's payload, maps it with Gson to
 * LegacyAccessToken, and exposes the email and uuid. The token is decoded during construction, so
 * any instance that exists has passed the checks in decodeToken. Any failure reaches the caller as
 * a UserException thrown by the constructor.
 */
package com.renreria.nimbus.authentication

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renreria.nimbus.authentication.models.user.LegacyAccessToken
import com.renreria.nimbus.authentication.utils.UserException
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException

class LegacyUser @Throws(UserException::class) constructor(jsonWebToken: String) {

    /**
     * Must be initialized before userEmail and userId, because both read from it.
     */
    private val legacyAccessToken: LegacyAccessToken = decodeToken(jsonWebToken)

    val userEmail: String = legacyAccessToken.email

    val userId: String = legacyAccessToken.uuid

    /**
     * jose4j splits the token and the payload segment is Base64-URL decoded into UTF-8 JSON, then
     * parsed. The result must have a non-blank uuid and a non-empty rights list. Every parse
     * failure produces the same generic message; only the two field checks add a reason.
     */
    @Throws(UserException::class)
    private fun decodeToken(jsonWebToken: String): LegacyAccessToken {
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

        val decodedLegacyUser: LegacyAccessToken
        // Gson returns null for empty input such as an empty payload, and the elvis operator turns
        // that into a UserException.
        try {
            @Suppress("BlockingMethodInNonBlockingContext")
            decodedLegacyUser = Gson().fromJson(payloadData, LegacyAccessToken::class.java)
                ?: throw UserException(INVALID_TOKEN_PAYLOAD)
        } catch (e: JsonSyntaxException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        }

        // isNullOrBlank also catches a uuid that is missing from the JSON, which Gson leaves null.
        if (decodedLegacyUser.uuid.isNullOrBlank()) {
            throw UserException("$INVALID_TOKEN_PAYLOAD_DATA empty uuid")
        }

        if (decodedLegacyUser.rights.isNullOrEmpty()) {
            throw UserException("$INVALID_TOKEN_PAYLOAD_DATA no rights")
        }

        return decodedLegacyUser
    }

    companion object {
        private const val INVALID_TOKEN_PAYLOAD = "Invalid access token payload data!"
        /**
         * Prefix for messages about one field; a reason follows it, as in "…data: empty uuid".
         */
        private const val INVALID_TOKEN_PAYLOAD_DATA = "Invalid access token payload data:"
    }
}
