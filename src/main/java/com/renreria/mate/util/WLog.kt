/*
 * Sends messages to Android logging only when loggingEnabled is true. Each level method hands its
 * matching pair of Log calls to log. log puts the trimmed tag in front of the message and, if
 * logToFile is set, appends it to a file on external storage. It then sends the message under the
 * shared TAG, with the throwable when one is given.
 */
package com.renreria.mate.util

import android.os.Environment
import android.util.Log
import com.renreria.mate.BuildConfig
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("NOTHING_TO_INLINE")
class WLog @JvmOverloads constructor(private val tag: String, private val loggingEnabled : Boolean, private val logToFile: Boolean = false) {

    /**
     * At most 23 characters are kept; this short form appears only inside the message text, not as
     * the logcat tag.
     */
    private val trimmedTag = tag.take(23)

    /**
     * Uses the runtime class's simple name as the tag, so passing this gives the caller's class
     * name.
     */
    constructor(tag: Any, loggingEnabled: Boolean, logToFile: Boolean = false) : this(tag.javaClass.simpleName, loggingEnabled, logToFile)

    fun d(message: String, throwable: Throwable? = null)
    {
        log(message, throwable, 
                {tag,msg -> Log.d(tag, msg)},
                {tag, msg , th -> Log.d(tag, msg, th)}
        )
    }

    fun e(message: String, throwable: Throwable? = null)
    {
        log(message, throwable, 
                {tag,msg -> Log.e(tag, msg)},
                {tag, msg , th -> Log.e(tag, msg, th)}
        )
    }

    fun i(message: String, throwable: Throwable? = null)
    {
        log(message, throwable, 
                {tag,msg -> Log.i(tag, msg)},
                {tag, msg , th -> Log.i(tag, msg, th)}
        )
    }

    fun w(message: String, throwable: Throwable? = null)
    {
        log(message, throwable, 
                {tag,msg -> Log.w(tag, msg)},
                {tag, msg , th -> Log.w(tag, msg, th)}
        )
    }

    fun v(message: String, throwable: Throwable? = null)
    {
        log(message, throwable, 
                {tag,msg -> Log.v(tag, msg)},
                {tag, msg , th -> Log.v(tag, msg, th)}
        )
    }

    private inline fun log(message: String, throwable: Throwable?, logger: (tag: String, message: String) -> Int, loggerT: (tag: String, message: String, throwable: Throwable?) -> Int)
    {
        if(loggingEnabled) {
            val taggedMessage = "$trimmedTag: $message"

            // The file is written before the logcat call, whether or not a throwable is present.
            if(logToFile)
            {
                appendToLog(taggedMessage)
            }

            if(throwable != null)
            {
                loggerT(TAG, taggedMessage, throwable)
            }
            else
            {
                logger(TAG, taggedMessage)
            }
        }
    }

    private val dateFormatter: SimpleDateFormat by lazy { SimpleDateFormat(FILE_LOG_DATE_FORMAT) }


    private fun appendToLog(message: String) {

        // The file name is APP_ID followed by "-log.txt", placed at the root of external storage.
        val fileName = BuildConfig.APP_ID + "-log.txt"

        val logFile = File(Environment.getExternalStorageDirectory(), fileName)
        // A failed creation is only reported; FileWriter in append mode below creates a missing
        // file itself, or fails into the second catch.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                Log.e(TAG, "could not create a log file")
            }
        }
        try {
            val buf = BufferedWriter(FileWriter(logFile, true))
            // The message already has the trimmed-tag prefix, so tag "Sync" logging "started"
            // writes "<timestamp> Sync Sync: started".
            buf.append("${dateFormatter.format(Date())} $tag $message")
            buf.newLine()
            buf.close()
        } catch (e: IOException) {
            Log.e(TAG, "could not write log to file")
        }

    }

}
