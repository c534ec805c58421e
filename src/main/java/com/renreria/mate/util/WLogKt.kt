/*
 * Holds the logcat tag and the file timestamp pattern that WLog uses.
 */
@file:JvmName("WLogKt")

package com.renreria.mate.util

internal const val TAG = "WLog"

internal const val FILE_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"
