/*
 * Starts background downloads of recognition language resources through WorkManager and copies the
 * bundled default recognizer files from the app assets into internal storage. The two download
 * entry points differ only in a flag that is handed to DownloadLanguageWorker along with the
 * language code. Both return LiveData that tracks the queued work. The asset copy mirrors each
 * relative asset path under filesDir/default-recognizers and skips files already present. It
 * writes through a temporary file so a final name appears only after a full copy.
 */
package com.renreria.mate.language

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class LanguageManager {
    companion object {
        private val TAG = LanguageManager::class.java.simpleName

        /**
         * Subdirectory of the app's internal files directory that receives the copied defaults.
         */
        private const val RECOGNIZER_DEFAULT_DIR = "default-recognizers"

        /**
         * Suffixes appended to a language code to form its resource file names, e.g. en_US gives
         * en_US-lk-text.res and en_US-ak-cur.res.
         */
        private const val LANGUAGE_TEXT_EXTENSION = "-lk-text.res"
        private const val LANGUAGE_CUR_EXTENSION = "-ak-cur.res"

        @JvmStatic
        fun downloadLanguageResources(language: String?): LiveData<WorkInfo> {
            return downloadLanguage(language, isBasedOnDeviceLanguage = false)
        }

        @JvmStatic
        fun downloadLanguageResourcesBasedOnDevice(deviceLanguage: String?): LiveData<WorkInfo> {
            return downloadLanguage(deviceLanguage, isBasedOnDeviceLanguage = true)
        }

        private fun downloadLanguage(language: String?, isBasedOnDeviceLanguage: Boolean): LiveData<WorkInfo> {
            // A null, empty or whitespace-only code skips scheduling and returns a LiveData that
            // never receives a value.
            if (!language.isNullOrBlank() && !language.isNullOrEmpty()) {
                // The language code and the device-based flag go into the work request's input
                // data under these two keys.
                val inputData = Data.Builder()
                    .putString("download_worker_language_key", language)
                    .putBoolean("download_worker_is_based_on_device_language_key", isBasedOnDeviceLanguage)
                    .build()

                // The work runs only while a network connection is available; until then it stays
                // enqueued.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val downloadRequest = OneTimeWorkRequest.Builder(DownloadLanguageWorker::class.java)
                    .setInputData(inputData)
                    .setConstraints(constraints)
                    .build()

                val workManager = WorkManager.getInstance()

                workManager.enqueue(downloadRequest)

                // Observers follow this one request by its id and see its state changes through to
                // success or failure.
                return workManager.getWorkInfoByIdLiveData(downloadRequest.id)
            } else {
                return MutableLiveData<WorkInfo>()
            }
        }

        @JvmStatic
        fun copyDefaultFilesFromAssets(context: Context) {
            // Each path below is relative and used twice: as the asset name to read and, appended
            // to the target root, as the file to write, e.g. resources/en_US/en_US-ak-cur.res
            // becomes <filesDir>/default-recognizers/resources/en_US/en_US-ak-cur.res.
            val confDir = "conf" + File.separator
            val recognizerDefaultDiagramConf = confDir + "diagram.conf"
            val recognizerDefaultEnUsConf = confDir + "en_US.conf"
            val recognizerDefaultMathConf = confDir + "math.conf"

            val resourcesDir = "resources" + File.separator
            val recognizerDefaultDiagramAnalizer = resourcesDir + "analyzer" + File.separator
            val recognizerDefaultEnUsDir = resourcesDir + "en_US" + File.separator
            val recognizerDefaultMathDir = resourcesDir + "math" + File.separator
            val recognizerDefaultShapeDir = resourcesDir + "shape" + File.separator

            val recognizerDefaultDiagramRes = recognizerDefaultDiagramAnalizer + "ank-diagram.res"
            val recognizerDefaultEnUsCurRes = recognizerDefaultEnUsDir + "en_US" + LANGUAGE_CUR_EXTENSION
            val recognizerDefaultEnUsTextRes = recognizerDefaultEnUsDir + "en_US" + LANGUAGE_TEXT_EXTENSION
            val recognizerDefaultMathAkRes = recognizerDefaultMathDir + "math-ak.res"
            val recognizerDefaultMathGrmRes = recognizerDefaultMathDir + "math-grm-atk.res"
            val recognizerDefaultShapeRes = recognizerDefaultShapeDir + "shk-diagram.res"

            // Ends with a separator so the relative paths can be appended directly.
            val recognizerDefaultFilesPath = context.filesDir.absolutePath + File.separator + RECOGNIZER_DEFAULT_DIR + File.separator

            // All copies share one try, so the first IOException stops the remaining files; it is
            // logged and not rethrown, and earlier copies stay in place.
            try {
                copyFormAssets(context, recognizerDefaultDiagramRes, recognizerDefaultFilesPath + recognizerDefaultDiagramRes, recognizerDefaultFilesPath + recognizerDefaultDiagramAnalizer)
                copyFormAssets(context, recognizerDefaultEnUsCurRes, recognizerDefaultFilesPath + recognizerDefaultEnUsCurRes, recognizerDefaultFilesPath + recognizerDefaultEnUsDir)
                copyFormAssets(context, recognizerDefaultEnUsTextRes, recognizerDefaultFilesPath + recognizerDefaultEnUsTextRes, recognizerDefaultFilesPath + recognizerDefaultEnUsDir)
                copyFormAssets(context, recognizerDefaultMathAkRes, recognizerDefaultFilesPath + recognizerDefaultMathAkRes, recognizerDefaultFilesPath + recognizerDefaultMathDir)
                copyFormAssets(context, recognizerDefaultMathGrmRes, recognizerDefaultFilesPath + recognizerDefaultMathGrmRes, recognizerDefaultFilesPath + recognizerDefaultMathDir)
                copyFormAssets(context, recognizerDefaultShapeRes, recognizerDefaultFilesPath + recognizerDefaultShapeRes, recognizerDefaultFilesPath + recognizerDefaultShapeDir)
                copyFormAssets(context, recognizerDefaultDiagramConf, recognizerDefaultFilesPath + recognizerDefaultDiagramConf, recognizerDefaultFilesPath + confDir)
                copyFormAssets(context, recognizerDefaultEnUsConf, recognizerDefaultFilesPath + recognizerDefaultEnUsConf, recognizerDefaultFilesPath + confDir)
                copyFormAssets(context, recognizerDefaultMathConf, recognizerDefaultFilesPath + recognizerDefaultMathConf, recognizerDefaultFilesPath + confDir)
            } catch (e: IOException) {
                Log.e(TAG, "Error copying from assets: ", e)
            }
        }

        @Throws(IOException::class)
        private fun copyFormAssets(context: Context, inputFilePath: String, outputFilePath: String, outputFileDirs: String) {
            val outputFileDirsFile = File(outputFileDirs)
            val outputFilePathFile = File(outputFilePath)
            if (!outputFileDirsFile.exists()) {
                outputFileDirsFile.mkdirs()
            }

            // An existing file is kept as is, so repeated calls do not rewrite it, and content
            // that changed in the assets is not refreshed.
            if (!outputFilePathFile.exists()) {
                // Copying into a .tmp sibling keeps an interrupted copy from ever appearing under
                // the final name, which the existence check above would otherwise skip on every
                // later call.
                val tempFile = File(outputFilePath + ".tmp")
                // use closes both streams even when the copy throws.
                context.assets.open(inputFilePath).use { inputStream ->
                    FileOutputStream(tempFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                // When the rename fails, the temp file is removed and the error propagates to the
                // caller's single catch.
                if (!tempFile.renameTo(outputFilePathFile)) {
                    tempFile.delete()
                    throw IOException("Could not rename " + tempFile + " to " + outputFilePathFile)
                }
            }
        }
    }
}
