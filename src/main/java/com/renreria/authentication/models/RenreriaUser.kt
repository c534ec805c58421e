package com.renreria.authentication.models

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.renreria.authentication.prefs.UserPreferences
import java.util.concurrent.TimeUnit
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.MalformedClaimException
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.lang.JoseException

/**
 * A user described by the payload of a JSON web token access token.
 * Gives access to the user data (email, id, names) and to the user's rights.
 *
 * @property jsonWebToken represents the raw access token.
 */
class RenreriaUser internal constructor(
        /**
         * @property jsonWebToken represents the raw access token.
         */
        val jsonWebToken: String,
        private val userPreferences: UserPreferences
) {

    private val accessToken: AccessToken = decodeToken(jsonWebToken)

    /**
     * Returns the unique identifier of this user
     *
     * @return the unique ID for the user as [String], taken from the token's subject.
     */
    val id get() = accessToken.uuid

    /**
     * The end moment of the user's refresh token timeout, in milliseconds.
     */
    val refreshExpirationDate
        get() = TimeUnit.SECONDS.toMillis(accessToken.refreshExpirationDate)

    /**
     * Checks if the refresh token for this user has expired.
     *
     * @return *True* if the refresh token for this user has expired.
     */
    fun hasUpdatedUserInfoExpired() = refreshExpirationDate < System.currentTimeMillis()

    /**
     * Checks if the user's session has expired.
     *
     * @return *True* if the access token's expiration moment has passed.
     */
    fun hasLoginSessionExpired() = TimeUnit.SECONDS.toMillis(accessToken.expirationDate) < System.currentTimeMillis()

    /**
     * Returns list of rights of this user.
     *
     * @see RenreriaUser.Right
     *
     * @return the rights of the user as [List] of [String].
     */
    val rights get() = accessToken.rights

    /**
     * Returns First name of this user
     *
     * @return the first name of the user as [String].
     */
    val userFirstName get() = accessToken.userFirstName

    /**
     * Returns Last name of this user
     *
     * @return the last name of the user as [String].
     */
    val userLastName get() = accessToken.userLastName

    /**
     * Returns email of this user
     *
     * @return the email of the user as [String].
     */
    val email get() = accessToken.email

    /**
     * Checks the stored user preferences for the given right.
     */
    fun hasRight(right: Right) = userPreferences.hasRight(right.toString())

    val subscriptionStore get() = STORE

    val isInkspacePlus get() = false

    /**
     * Possible Rights values.
     */
    enum class Right(private val value: String) {

        /**
         * Right to perform Ink-To-Text recognition.
         * If this right is set, the recognition is available, otherwise should be disabled
         */
        INK_TO_PLAIN_TEXT("INK-TO-FORMATLESS-TEXT"),

        /**
         * Right to perform Ink-To-RichText recognition.
         * If this right is set, the recognition is available, otherwise should be disabled
         */
        INK_TO_RICH_TEXT("INK-TO-HTML"),

        /**
         * Right to perform Ink-To-DOC conversation.
         * If this right is set, the conversation from Ink-to-Doc is available, otherwise should be disabled
         */
        INK_TO_DOC("INK-TO-DOC"),

        /**
         * Right to perform Ink-To-Video conversation.
         * If this right is set, the conversation from Ink-to-Video is available, otherwise should be disabled
         */
        INK_TO_VIDEO("INK-TO-VIDEO"),

        /**
         * Right to perform SEARCH-TEXT recognition.
         * If this right is set, the text recognition is available, otherwise should be disabled
         */
        SEARCH_TEXT("SEARCH-TEXT"),

        /**
         * Right to perform Export As SVG conversation.
         * If this right is set, the conversation from WILL to SVG is available, otherwise should be disabled
         */
        EXPORT_AS_SVG("WILL-TO-SVG"),

        /**
         * Right to perform Export As PSD conversation.
         * If this right is set, the conversation from WILL to PSD is available, otherwise should be disabled
         */
        EXPORT_AS_PSD("WILL-TO-PSD"),

        /**
         * Right to perform Export As PNG conversation.
         * If this right is set, the conversation from WILL to PNG is available, otherwise should be disabled
         */
        EXPORT_AS_PNG("WILL-TO-PNG"),

        /**
         * Right to perform Export As JPG conversation.
         * If this right is set, the conversation from WILL to JPG is available, otherwise should be disabled
         */
        EXPORT_AS_JPG("WILL-TO-JPG"),

        /**
         * Right - Real Time Collaboration
         * If this right is set, the RTC option is available, otherwise should be disabled
         */
        REAL_TIME_COLLABORATION("RTC"),

        /**
         * Right - Sync Notes
         * If this right is set, the Sync Notes option is available, otherwise should be disabled
         */
        SYNC_NOTES("SYNC-NODES"),

        /**
         * Right - Storage
         * If this right is set, then user can access up to 5GB
         */
        STORAGE_5GB("STORAGE-5GB"),

        /**
         * Right - Storage
         * If this right is set, then user can access up to 50GB
         */
        STORAGE_50GB("STORAGE-50GB"),

        /**
         * Right - Storage
         * If this right is set, then user can access up to 150GB
         */
        STORAGE_150GB("STORAGE-150GB");

        override fun toString() = value

    }

    override fun toString() = accessToken.toString()


    private fun decodeToken(accessTokenPayload: String): AccessToken {
        val jsonWebSignature = JsonWebSignature()
        val parsedAccessToken: AccessToken
        try {
            jsonWebSignature.compactSerialization = accessTokenPayload
            val payloadJson = Base64.decode(jsonWebSignature.encodedPayload, Base64.URL_SAFE).toString(Charsets.UTF_8) // Payload of JWT is a map/object/dict/JSON of key-values
            try {
                parsedAccessToken = Gson().fromJson(payloadJson, AccessToken::class.java)
            } catch (e: JsonSyntaxException) {
                throw UserException(INVALID_TOKEN_PAYLOAD)
            }

            if (parsedAccessToken.uuid.isNullOrBlank()) {
                throw UserException("$INVALID_TOKEN_PAYLOAD_DATA empty uuid")
            } else if (parsedAccessToken.audience != AUDIENCE) {
                throw UserException("$INVALID_TOKEN_PAYLOAD_DATA audience mismatch")
            } else if (parsedAccessToken.rights.isNullOrEmpty()) {
                throw UserException("$INVALID_TOKEN_PAYLOAD_DATA no rights")
            }
        } catch (error: JoseException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        } catch (error: InvalidJwtException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        } catch (error: MalformedClaimException) {
            throw UserException(INVALID_TOKEN_PAYLOAD)
        }

        return parsedAccessToken
    }

    internal data class AccessToken(
            @SerializedName("sub") val uuid: String,
            @SerializedName("given_name") val userFirstName: String,
            @SerializedName("family_name") val userLastName: String,
            @SerializedName("email") val email: String,
            @SerializedName("country") val country: String,
            @SerializedName("iss") val issuer: String,
            @SerializedName("aud") val audience: String,
            @SerializedName("exp") val expirationDate: Long,
            @SerializedName("refreshexp") val refreshExpirationDate: Long,
            @SerializedName("rights") val rights: List<String>
    )

    internal companion object {
        private const val STORE = "wacomstore"
        private const val AUDIENCE = "inkspace"
        private const val INVALID_TOKEN_PAYLOAD = "Invalid access token payload data!"
        private const val INVALID_TOKEN_PAYLOAD_DATA = "Invalid access token payload data:"
    }

    class UserException(message: String) : Exception(message)
}
