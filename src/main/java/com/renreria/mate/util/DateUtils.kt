package com.renreria.mate.util

import java.text.SimpleDateFormat

/**
 * The pattern has no zone, so strings are read in the device's default time zone.
 */
private const val defaultDateFormat = "yyyy-MM-dd'T'HH:mm:ss"

/**
 * This instance is shared and SimpleDateFormat keeps parse state, so concurrent calls need outside
 * synchronization.
 */
private val dateFormat = SimpleDateFormat(defaultDateFormat)


/**
 * Method to parse date strings
 *
 * @param dateString
 * @return time in milliseconds, or null if the string cannot be parsed
 */
fun getTimeInMillisFromString(dateString: String): Long? {
    // Any parse failure is logged and turned into null.
    try {
        return dateFormat.parse(dateString)?.time
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return null
}
