/*
 * Holds the state shared by export controllers: the view they drive, the listener they report to,
 * the notes to convert, and the current language, recognized text and MIME type. It is also a
 * click listener and an HWRRequestController. Subclasses supply the recognition for a language key
 * and the cleanup in close.
 */
package com.renreria.mate.recognition

import android.view.View
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.controller.HWRRequestController
import com.renreria.mate.language.HWRLanguage

abstract class ExportAsTextBase(protected val exportAsTextView: ExportAsTextView,
                                protected val listener: ExportAsTextControllerListener,
                                protected val notes: List<Note>) : HWRRequestController(), View.OnClickListener {

    /**
     * Starts from whatever getExportLanguage returns for a null key, and the controller passes its
     * key to the first recognition.
     */
    protected var language: HWRLanguage = getExportLanguage(null)
    protected var recognizedText: String? = null
    /**
     * Stays null unless set, and the click handler then falls back to MIME_TYPE_TEXT.
     */
    protected var mimeType: String? = null

    abstract fun refreshExportLanguage(languageKey: String?)

    abstract fun close()


    companion object {
        const val MIME_TYPE_TEXT = "text/plain"
        const val MIME_TYPE_HTML = "text/html"
    }
}
