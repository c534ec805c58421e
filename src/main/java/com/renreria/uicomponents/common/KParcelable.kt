package com.renreria.uicomponents.common

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable with no special contents; implementers only write their fields.
 */
interface KParcelable : Parcelable {
    override fun describeContents() = 0
}

/**
 * Writes the enum's ordinal, or -1 for null.
 */
fun Parcel.writeEnum(value: Enum<*>?) = writeInt(value?.ordinal ?: -1)
