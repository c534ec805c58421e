/*
 * Downloads a handwriting-recognition language pack as a background WorkManager job and installs
 * it into app storage. doWork reads the language from the input data, shows an ongoing
 * low-importance notification, runs downloadLanguagePack synchronously, and removes the
 * notification before returning the result. downloadLanguagePack builds a Retrofit service and
 * fetches the zip. On success it saves and unpacks the zip through saveFile and saveToDisk, then
 * updates the account preferences. Every exit of downloadLanguagePack clears
 * isDownloadingExportLanguage, so the flag is reset whether the download succeeds or fails.
 */
package com.renreria.mate.language

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bravetec.montblanchub.recognition.language.FileUtils
import com.bravetec.montblanchub.recognition.language.LanguageDLRetrofit
import com.renreria.mate.preferences.MateConfiguration
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.recognition.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit

class DownloadLanguageWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    companion object {
        // Input data keys
        const val LANGUAGE_KEY = "download_worker_language_key"
        const val IS_BASED_ON_DEVICE_LANGUAGE_KEY = "download_worker_is_based_on_device_language_key"

        // Language download configuration
        private const val RECOGNIZER_LANGUAGES_DIR = "recognition-assets"
        private const val LANGUAGE_DOWNLOAD_BASE_URL = "https://cdn.example/myscript-resources/iink-1.1/"
        private const val LANGUAGE_PREFIX = "myscript-iink-recognition-text"
        private const val LANGUAGE_ZIP_EXTENSION = "zip"

        // Download notification configuration
        private val TAG = DownloadLanguageWorker::class.java.simpleName
        private const val NOTIFICATION_CHANNEL = "com.bravetec.montblanchub.recognition.language.DownloadLanguageWorker"
        private const val NOTIFICATION_ID = 111
    }

    override fun doWork(): Result {
        //The language to be downloaded.
        val language = inputData.getString(LANGUAGE_KEY) ?: throw IllegalStateException("Required value was null.")
        //Whether the language is based on device language or not.
        val isBasedOnDeviceLanguage = inputData.getBoolean(IS_BASED_ON_DEVICE_LANGUAGE_KEY, false)

        showDownloadNotification(language)

        val result = downloadLanguagePack(language, isBasedOnDeviceLanguage)

        hideDownloadNotification()

        return result
    }

    private fun downloadLanguagePack(language: String, isBasedOnDeviceLanguage: Boolean): Result {
        val downloadService: LanguageDLRetrofit = initDownloadService()

        // For language en_US the requested name is LANGUAGE_PREFIX followed by -en_US.zip.
        val filename = "$LANGUAGE_PREFIX-$language.$LANGUAGE_ZIP_EXTENSION"
        val call: Call<ResponseBody> = downloadService.downloadFileByUrl(filename)

        // execute runs the request synchronously on the worker's background thread; a network
        // IOException ends the job with failure before any file is touched.
        val response = try {
            call.execute()
        } catch (e: IOException) {
            Log.e(TAG, "Error while downloading resources: ", e)
            Preferences.getInkspaceAccountPreferences(applicationContext).isDownloadingExportLanguage = false
            return Result.failure()
        }
        // Preferences change only after the archive is saved and unpacked, so a failed save leaves
        // cloudHWRLanguage at its previous value.
        val inkspaceAccountPreferences = Preferences.getInkspaceAccountPreferences(applicationContext)
        if (response.isSuccessful) {
            try {
                saveFile(response, filename)
                inkspaceAccountPreferences.cloudHWRLanguage = language
                inkspaceAccountPreferences.isDownloadingExportLanguage = false
                // Only downloads started from the device language record it as
                // lastSelectedDeviceLanguage.
                if (isBasedOnDeviceLanguage){
                    inkspaceAccountPreferences.lastSelectedDeviceLanguage = language
                }
                return Result.success()
            } catch (e: IOException) {
                Log.e(TAG, "Error while downloading resources: ", e)
            }

            inkspaceAccountPreferences.isDownloadingExportLanguage = false
            return Result.failure()
        }

        // An HTTP error status also ends the job with Result.failure, which WorkManager does not
        // retry.
        inkspaceAccountPreferences.isDownloadingExportLanguage = false
        return Result.failure()
    }

    private fun saveFile(response: Response<ResponseBody>, filename: String) {
        // The zip is staged in the cache directory, while the unpacked assets live under filesDir.
        val destFilesPath = applicationContext.cacheDir.absolutePath + File.separator + RECOGNIZER_LANGUAGES_DIR
        val resourceFilesPath = applicationContext.filesDir.absolutePath + File.separator + RECOGNIZER_LANGUAGES_DIR

        val zipFilePath = destFilesPath + File.separator + filename

        FileUtils.createDirectory(destFilesPath)
        saveToDisk(response, zipFilePath)

        // The existing recognition assets are removed before unpacking, so files from the previous
        // language do not mix with the new pack; the staging directory is deleted afterwards.
        FileUtils.deleteDirectory(resourceFilesPath)

        FileUtils.unpackZip(zipFilePath, applicationContext.filesDir.absolutePath)

        FileUtils.deleteDirectory(destFilesPath)
    }

    @Throws(IOException::class)
    private fun saveToDisk(response: Response<ResponseBody>, dstPath: String) {
        val destFile = File(dstPath)

        // The whole body is read into memory and written in one call; the 8192-byte buffer only
        // wraps the file stream. When body() is null, nothing is written and an empty file
        // remains.
        BufferedOutputStream(FileOutputStream(destFile), 8192).use { destinationStream ->
            response.body()?.run {
                val content: ByteArray = source().readByteArray()
                destinationStream.write(content)
            }
        }
    }

    private fun initDownloadService(): LanguageDLRetrofit {
        Retrofit.Builder().run {
            // The base URL passes through MateConfiguration.serverUrl before Retrofit uses it;
            // Retrofit rejects base URLs that lack a trailing slash.
            baseUrl(MateConfiguration.serverUrl(LANGUAGE_DOWNLOAD_BASE_URL))
            client(OkHttpClient.Builder().build())
            return build().create(LanguageDLRetrofit::class.java)
        }
    }

    private fun showDownloadNotification(language: String) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        buildNotificationChannel(notificationManager)

        buildNotification(language)

        notificationManager.notify(NOTIFICATION_ID, buildNotification(language))
    }

    private fun hideDownloadNotification() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    private fun buildNotificationChannel(notificationManager: NotificationManager) {
        // Notification channels exist only from Android O. The channel is created once and reused
        // on later runs, because getNotificationChannel then returns it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL)
            if (notificationChannel == null) {
                val name: CharSequence = applicationContext.getString(R.string.download_language_notification_channel)
                notificationManager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL, name, NotificationManager.IMPORTANCE_LOW))
            }
        }
    }

    private fun buildNotification(language: String): Notification {
        val builder = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL)

        // Ongoing keeps the user from swiping the notification away during the download;
        // hideDownloadNotification cancels it by the same NOTIFICATION_ID.
        builder.setOngoing(true)
        builder.setLocalOnly(true)
        builder.setCategory(Notification.CATEGORY_PROGRESS)
        builder.setContentTitle(applicationContext.getString(R.string.download_language_notification_title))
        val message: String = applicationContext.getString(R.string.download_language_notification_msg)
        // The message resource is used as a format string, with the language substituted into its
        // placeholder.
        val text = String.format(message, language)
        builder.setContentText(text)
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.primary_color))
        builder.setSmallIcon(R.drawable.ic_stat)
        // A max and progress of zero with indeterminate set to true show an animated bar without a
        // percentage.
        builder.setProgress(0, 0, true)

        return builder.build()
    }
}
