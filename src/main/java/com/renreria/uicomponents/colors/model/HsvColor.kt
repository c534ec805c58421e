/*
 * Mutable hue, saturation and value triple with value equality, converting to and from packed
 * color ints through android.graphics.Color. It is saved as three floats in a Parcel, which the
 * private constructor reads back through CREATOR. It is also saved as the text "h,s,v", which
 * fromString parses back.
 */
package com.renreria.uicomponents.colors.model

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import com.renreria.uicomponents.common.KParcelable

class HsvColor(
        var hue: Float,
        var saturation: Float,
        var value: Float) : KParcelable {

    constructor() : this(0.0f, 0.0f, 0.0f)

    fun toRgb() = Color.HSVToColor(floatArrayOf(hue, saturation, value))

    /**
     * Fields are mutable, so callers copy before editing a shared instance.
     */
    fun copy() = HsvColor(hue, saturation, value)

    override fun toString() = "$hue,$saturation,$value"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HsvColor
        if (hue != other.hue) return false
        if (saturation != other.saturation) return false
        if (value != other.value) return false
        return true
    }

    override fun hashCode(): Int {
        var result = hue.hashCode()
        result = 31 * result + saturation.hashCode()
        result = 31 * result + value.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(hue)
        dest.writeFloat(saturation)
        dest.writeFloat(value)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<HsvColor> {
            override fun createFromParcel(source: Parcel) = HsvColor(source)

            override fun newArray(size: Int) = arrayOfNulls<HsvColor>(size)
        }

        /**
         * colorToHSV gives hue in degrees, and saturation and value from 0 to 1; alpha is dropped.
         */
        fun fromRgb(color: Int) =
                FloatArray(3).apply {
                    Color.colorToHSV(color, this)
                }.run {
                    HsvColor(get(0), get(1), get(2))
                }

        /**
         * For example, "120.0,0.5,1.0" gives hue 120, saturation 0.5 and value 1. Null gives null,
         * a part count other than three throws IllegalStateException, and a non-numeric part
         * throws NumberFormatException.
         */
        fun fromString(str: String?): HsvColor? {
            str ?: return null
            str.split(",").run {
                if (size == 3) {
                    val hue = get(0).toFloat()
                    val saturation = get(1).toFloat()
                    val value = get(2).toFloat()
                    return HsvColor(hue, saturation, value)
                }else{
                    throw IllegalStateException("String not formatted properly")
                }
            }
        }
    }

    /**
     * Reads hue, saturation and value in writeToParcel's order.
     */
    private constructor(parcel: Parcel) : this(
            hue = parcel.readFloat(),
            saturation = parcel.readFloat(),
            value = parcel.readFloat()
    )
}
