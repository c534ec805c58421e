/*
 * Holds the sign-up form fields and serializes them to JSON with capitalized keys for the register
 * endpoint. It is Parcelable, so it can be passed in an Intent or Bundle. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them, so both must change together.
 */
package com.renreria.nimbus.authentication.models.requests

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SignUpRequest(
    @SerializedName("Email") val email: String = "",
    @SerializedName("Country") val countryCode: String = "",
    @SerializedName("Language") val languageCode: String = "",
    @SerializedName("FirstName") val firstName: String = "",
    @SerializedName("LastName") val lastName: String = "",
    @SerializedName("Password") val password: String = "",
    @SerializedName("MarketingConsent") val marketingConsent: Boolean = false
) : Parcelable {

    /**
     * Reads email, country, language, first name, last name and password, then the consent byte; a
     * null string becomes "".
     */
    constructor(parcel: Parcel) : this(
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readString().orEmpty(),
        parcel.readByte().toInt() != 0
    )

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(countryCode)
        parcel.writeString(languageCode)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(password)
        // The boolean is stored as one byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        parcel.writeByte(if (marketingConsent) 1 else 0)
    }

    /**
     * The companion is named CREATOR so Android finds the static CREATOR field it requires.
     */
    companion object CREATOR : Parcelable.Creator<SignUpRequest> {
        override fun createFromParcel(parcel: Parcel): SignUpRequest {
            return SignUpRequest(parcel)
        }

        /**
         * Returns an array of nulls of the requested size.
         */
        override fun newArray(size: Int): Array<SignUpRequest?> {
            return arrayOfNulls(size)
        }
    }
}
