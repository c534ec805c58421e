/*
 * Runs file transfer of stored notes from an ink device and saves each received document as a Note
 * in the local database. requestFileTransfer enables the device's file transfer service with a
 * callback handler on a dedicated HandlerThread. For each document, the callback reports progress
 * through SmartpadBus, builds layers and strokes, and blocks until the database save finishes.
 * disableFileTransfer and resetFileTransferState turn the service off and quit that thread. The
 * public calls and the callback share the flags liveModeFileTransfer and fileTransferInProgress
 * and the discardNoteTimestamp cutoff: live mode suppresses status events, and a cutoff set on
 * disable makes later notes on legacy devices drop their last stroke or be skipped.
 */
package com.renreria.mate.connectivity

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.renreria.cdl.InkDevice
import com.renreria.cdl.callbacks.FileTransferCallback
import com.renreria.cdl.callbacks.OnCompleteCallback
import com.renreria.cdl.deviceservices.DeviceServiceType
import com.renreria.cdl.deviceservices.FileTransferDeviceService
import com.renreria.cdlcore.InkDocument
import com.renreria.cdlcore.InkGroup
import com.renreria.cdlcore.InkStroke
import com.renreria.mate.cloud.manager.Layer
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.SyncListener
import com.renreria.mate.connectivity.utils.DeviceUtils
import com.renreria.mate.connectivity.utils.NoteUtils
import com.renreria.mate.connectivity.utils.TransformationUtils
import com.renreria.mate.event.rxbus.FileTransferStatus
import com.renreria.mate.event.rxbus.FileTransferStatusEvent
import com.renreria.mate.event.rxbus.LiveModeBus
import com.renreria.mate.event.rxbus.RequestLiveModeEvent
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.extensions.dispatchValue
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences

class FileTransferController(context: Context, inkDevice: InkDevice) {

    private val appPreferences = Preferences.getAppPreferences(context)
    private val devicePreferences = Preferences.getDevicePreferences(context)
    private val accountPreferences = Preferences.getInkspaceAccountPreferences(context)
    private val databaseManager: DatabaseManager = DatabaseManager.getInstance(context)
    /**
     * Construction throws if the service returned for this type is not a
     * FileTransferDeviceService.
     */
    private val fileTransferDeviceService: FileTransferDeviceService = inkDevice.getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE) as FileTransferDeviceService
    /**
     * Cutoff in milliseconds, where -1 means none. disableFileTransfer sets it in live mode, and
     * shouldDiscardNote and onFileTransferComplete read it.
     */
    private var discardNoteTimestamp: Long = -1
    /**
     * A new thread is created on each enable and quit on disable; the field holds only the latest
     * one.
     */
    private var fileTransferCallbackThread: HandlerThread? = null

    /** Variables used as locks (thread synchronization)  */
    private val locker = Object()

    /**
     * While true, status events are dropped, and a completed transfer that has a cutoff requests
     * live mode again.
     */
    var liveModeFileTransfer: Boolean = false
    /**
     * Set when the device announces a transfer, and cleared on completion, disable or reset.
     */
    var fileTransferInProgress = false
        private set

    /**
     * Start File Transfer.
     */
    fun requestFileTransfer(continuousFileTransfer: Boolean = true) {

        // A continuous request clears any cutoff left by a live mode disable; a non-continuous one
        // keeps it, so the coming transfer may still discard notes.
        if (continuousFileTransfer && discardNoteTimestamp > -1) {
            discardNoteTimestamp = -1
        }
        // The matrix is set on every call, even when the service is already enabled.
        fileTransferDeviceService.setTransformationMatrix(TransformationUtils.getTransformation(devicePreferences))
        // Enabling happens only while the service is off, so repeated calls don't start a second
        // callback thread.
        if (!fileTransferDeviceService.isEnabled) {
            registerCallbackOnBackgroundThread()
            fileTransferDeviceService.enable(
                    continuousFileTransfer,
                    fileTransferCallback,
                    null
            )
            SmartpadServiceState.isTransferringFiles.value = true
        }
        //todo add file transfer canceled status/error???
    }

    /**
     * Turns off File Transfer functionality in the device and asynchronously executes [OnCompleteCallback.onComplete] method
     */
    fun disableFileTransfer(callback: OnCompleteCallback? = null) {
        // In live mode the cutoff is placed one second before now. Example: disabling at 10,000 ms
        // makes notes created after 9,000 ms subject to discard.
        discardNoteTimestamp = if (liveModeFileTransfer) {
            System.currentTimeMillis() - 1000
        } else {
            -1
        }
        // A transfer cut off midway is reported as FAILED, otherwise as IDLE; both are suppressed
        // in live mode.
        if (fileTransferInProgress) {
            publishFileTransferEvent(FileTransferStatusEvent(FileTransferStatus.FAILED))
            fileTransferInProgress = false
        } else {
            publishFileTransferEvent(FileTransferStatusEvent(FileTransferStatus.IDLE))
        }

        // If the service is already off, the callback runs at once with true. Otherwise it is
        // handed to disable and the callback thread is quit; quitSafely still lets already-queued
        // messages run.
        if (!fileTransferDeviceService.isEnabled) {
            callback?.onComplete(true)
        } else {
            fileTransferDeviceService.disable(callback)
            fileTransferCallbackThread?.quitSafely()
        }
        SmartpadServiceState.isTransferringFiles.value = false
    }

    /**
     * Clears the flags without publishing any status event; the cutoff is cleared only if the
     * service was still enabled.
     */
    fun resetFileTransferState() {
        fileTransferInProgress = false
        liveModeFileTransfer = false
        SmartpadServiceState.isTransferringFiles.value = false
        if (fileTransferDeviceService.isEnabled) {
            discardNoteTimestamp = -1
            fileTransferDeviceService.disable(null)
            fileTransferCallbackThread?.quitSafely()
        }
    }

    /**
     * The thread must be started before its looper is read, because HandlerThread returns a null
     * looper until the thread is alive.
     */
    private fun registerCallbackOnBackgroundThread() {
        val callbackThread = HandlerThread("FileTransferCallbackThread")
        callbackThread.start()
        fileTransferDeviceService.setCallbackHandler(Handler(callbackThread.looper))
        fileTransferCallbackThread = callbackThread
    }

    /**
     * Takes the inkDocument and creates a Note in local DB
     *
     * @return boolean indicating if the operation was successful
     */
    private fun extractNoteFromInkDocument(inkDocument: InkDocument, removeLastStroke: Boolean): Boolean {

        val creationTimestamp = inkDocument.creationTimestamp
        val defaultTemplate = appPreferences.getDefaultTemplate()
        val defaultLanguage = accountPreferences.getCloudHWRLanguage()
        val note = NoteUtils.createNote(creationTimestamp, defaultTemplate, defaultLanguage, devicePreferences)

        var currentLayer: Layer? = null
        var strokeList = ArrayList<InkStroke>()
        // The first node is the root group and is skipped. Each later InkGroup opens a new layer
        // and flushes the strokes gathered for the previous one.
        val iterator = inkDocument.iterator()
        iterator.next() // Iterate root group
        while (iterator.hasNext()) {
            val node = iterator.next() // Iterate node
            // Strokes that come before the first group are flushed against a null layer and so are
            // dropped.
            if (node is InkGroup) {
                // new layer
                // add strokes in strokeList to the layer

                addStrokesToLayer(strokeList, currentLayer, removeLastStroke)

                currentLayer = Layer(note, note.creationDate)
                note.addLayer(currentLayer)


                // clear the stroke list
                strokeList.clear()
            } else if (node is InkStroke) {
                // add the stroke to strokeList
                strokeList.add(node)
            }
        }

        // Flushes the strokes of the last layer, which no following group would flush.
        addStrokesToLayer(strokeList, currentLayer, removeLastStroke)

        return saveNote(note)
    }

    /**
     * Does nothing for a null layer or an empty list; removeLastStroke goes to NoteUtils for every
     * layer flushed.
     */
    private fun addStrokesToLayer(strokeList: List<InkStroke>, currentLayer: Layer?, removeLastStroke: Boolean) {
        currentLayer?.apply {
            if (strokeList.isNotEmpty()) {
                val syncInkColor = devicePreferences.getSyncInkColor()
                val ratio = devicePreferences.getDevicePointRatio()
                NoteUtils.getStrokesFromInkStrokes(this, strokeList, removeLastStroke, syncInkColor, ratio).let {
                    addStrokes(it)
                }
            }
        }
    }

    /**
     * Blocks the calling thread on locker until the listener reports isFinished; interrupts are
     * printed and the wait resumes. Success means the listener's result is non-null.
     */
    private fun saveNote(note: Note): Boolean {
        val syncListener: SyncListener<Note> = SyncListener(locker)
        synchronized(locker) {
            databaseManager.addNote(note, syncListener)
            while (!syncListener.isFinished) {
                try {
                    locker.wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }

        return syncListener.result != null
    }


    /**
     * noteCount keeps the announced file count, so completion publishes FINISHED only when there
     * were files.
     */
    private val fileTransferCallback = object : FileTransferCallback {
        private var noteCount = 0

        override fun onFileTransferStarted(filesCount: Int) {
            // during live mode sync, don't show the progress to the user
            if (!liveModeFileTransfer && filesCount > 0) {
                publishFileTransferEvent(FileTransferStatusEvent(FileTransferStatus.IN_PROGRESS, 1, filesCount))
            }

            fileTransferInProgress = true
            noteCount = filesCount
        }

        override fun onFileTransferComplete() {
            SmartpadServiceState.isTransferringFiles.dispatchValue(false)
            // A cutoff is set only by a live mode disable. Here it is cleared and live mode is
            // requested again, leaving both flags and noteCount unchanged.
            if (discardNoteTimestamp > -1 && liveModeFileTransfer) {
                discardNoteTimestamp = -1
                // request live mode file transfer again
                LiveModeBus.publish(RequestLiveModeEvent())
            } else {
                if (noteCount > 0) {
                    publishFileTransferEvent(FileTransferStatusEvent(FileTransferStatus.FINISHED))
                }

                liveModeFileTransfer = false
                fileTransferInProgress = false
                // The last sync time is recorded only on this non-live path.
                devicePreferences.setDeviceLastSyncTime(System.currentTimeMillis())
                noteCount = 0
            }
        }

        override fun onFileTransferred(inkDocument: InkDocument, fileIndex: Int, remainingFilesCount: Int): Boolean {
            // Example: fileIndex 0 with 3 remaining is reported as 1 of 3.
            val event = FileTransferStatusEvent(FileTransferStatus.IN_PROGRESS, fileIndex + 1, fileIndex + remainingFilesCount)
            publishFileTransferEvent(event)

            val shouldDiscardNote = shouldDiscardNote(inkDocument.creationTimestamp)
            // A discarded note with a single stroke is skipped but returns true as handled. A note
            // with more strokes is saved with removeLastStroke set.
            if (shouldDiscardNote && inkDocument.strokesCount == 1) {
                return true
            }

            val success = extractNoteFromInkDocument(inkDocument, shouldDiscardNote)

            // A failed save publishes FAILED and returns false to the service.
            if (!success) {
                publishFileTransferEvent(FileTransferStatusEvent(FileTransferStatus.FAILED))
            }
            return success
        }

        override fun onFileTransferFailed() {
            SmartpadServiceState.isTransferringFiles.dispatchValue(false)
            publishFileTransferEvent(FileTransferStatusEvent(FileTransferStatus.FAILED))
        }

    }

    private fun shouldDiscardNote(noteTimestamp: Long): Boolean {
        // Only device types in DeviceUtils.legacyDevices can discard. For them a note qualifies
        // when a cutoff exists and its creation timestamp is later than it.
        return if (!DeviceUtils.legacyDevices.contains(devicePreferences.deviceType)) {
            false
        } else discardNoteTimestamp > -1 && noteTimestamp > discardNoteTimestamp
    }

    private fun publishFileTransferEvent(event: FileTransferStatusEvent) {
        // Every status event passes through here, so live mode silences all of them.
        if (!liveModeFileTransfer) {
            SmartpadBus.publish(event)
        }
    }

    companion object {
        private const val TAG = "FileTransferController"
        private const val DEBUG = false
    }

}
