/*
 * Converts the strokes of the given notes into text with an InkToTextConverter and shows the
 * result in the view. Each recognition runs as a Single on the computation scheduler, and its
 * result is delivered on the main thread, where it is stored and shown. A converter is created for
 * each run and released in doFinally. Clicks on the export or close button are forwarded to the
 * listener, and close disposes any pending run.
 */
package com.renreria.mate.recognition

import android.content.Context
import android.graphics.Matrix
import android.view.View
import com.bravetec.montblanchub.recognition.conversion.InkToTextConverter
import com.bravetec.montblanchub.recognition.drawing.model.IInkStroke
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.cloud.manager.Stroke
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.OrientationUtils
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/** The maximum allowed stroke width. */
private const val MAX_POINT_WIDTH = 20

class ExportAsTextController(exportAsTextView: ExportAsTextView, listener: ExportAsTextControllerListener, notes: List<Note>)
    : ExportAsTextBase(exportAsTextView, listener, notes) {

    private var converter: InkToTextConverter? = null

    override val context: Context get() = exportAsTextView.context

    override val request = Runnable { }
    private val databaseManager = DatabaseManager.getInstance(context)
    private val loadedNotes: List<Note>
    private val compositeDisposable = CompositeDisposable()

    /**
     * Keep this block below the property declarations, because refreshExportLanguage needs
     * compositeDisposable, and exportText reads loadedNotes, which must be assigned first.
     */
    init {
        // 1. load the notes entities
        loadedNotes = loadNotes(notes)

        // 2. start displaying the selected language
        exportAsTextView.hideLanguageOption()
        refreshExportLanguage(language.key)
    }

    override fun refreshExportLanguage(languageKey: String?) {
        // Each call adds a new subscription without cancelling an earlier one, and all of them are
        // disposed together in close.
        compositeDisposable.add(Single.create<String> {
            // do the recognition
            val text = exportText(languageKey)
            it.onSuccess(text)
        }.doOnSubscribe {
            exportAsTextView.showProgress()
        }.doFinally {
            // free the converter once the recognition ends or is disposed
            converter?.close()
            converter = null
        }.subscribeOn(Schedulers.computation())
                .unsubscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ text ->
                    // store and display the recognized text
                    recognizedText = text
                    exportAsTextView.setRecognizedText(text)

                    setRequestHandled()
                }) {
                    // Any recognition failure ends the screen through onRepeatableError rather
                    // than showing partial text.
                    onRepeatableError()
                })
    }

    override fun onRepeatableError() {
        // The cancel is posted to the view's queue, so the progress indicator is hidden first and
        // the listener then closes the activity on the main thread.
        exportAsTextView.let { view ->
            view.post {
                listener.onCancel()
            }

            view.hideProgress()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.export_as_text_export_button -> {
                // The text/plain type is used whenever no MIME type has been set.
                listener.onExportRequested(recognizedText, mimeType ?: MIME_TYPE_TEXT)
            }
            R.id.btn_close -> {
                listener.onCancel()
            }
        }
    }

    override fun close() {
        // Disposing the subscriptions triggers doFinally for a running recognition before the base
        // class's dispose runs.
        compositeDisposable.dispose()
        dispose()
    }

    private fun loadNotes(notes: List<Note>): List<Note> = notes.map { note -> databaseManager.loadFullNote(note) }

    /**
     * A note whose stroke query returns null adds nothing, so the output can hold fewer lines than
     * there are notes.
     */
    private fun exportText(languageIso: String?): String {
        converter = initInkToTextConverter(languageIso)

        // go through all note entities
        val notesText = ArrayList<String>(loadedNotes.size)
        for (note in loadedNotes) {
            // query stroke entities in notes
            val strokes = databaseManager.getStrokes(note)
            // convert them to IInkStroke format
            val inkStrokes = strokes?.let { it.filter { isValidForTextRecognition(it) }.run { toIInkStrokes(this) } }
            // prepare the transformation matrix for the specific note orientation
            val transformation = Matrix()
            // A fresh identity matrix goes in with the oriented width and height, and the
            // converter later receives the same matrix and size so the strokes are read in the
            // note's orientation.
            OrientationUtils.getNoteTransformation(note.orientation, note.widthDPForOrientation, note.heightDPForOrientation, transformation)

            inkStrokes?.let {
                converter?.let { converter ->
                    notesText.add(converter.exportText(it, transformation, note.widthDPForOrientation, note.heightDPForOrientation))
                }
            }
        }

        // Each note's text becomes one block; for two notes recognized as "a" and "b" the result
        // is "a", a line separator, then "b".
        return notesText.joinToString(System.lineSeparator())
    }

    // the last value of the first point holds its width
    private fun isValidForTextRecognition(stroke: Stroke): Boolean =
        stroke.points[stroke.stride - 1] < MAX_POINT_WIDTH


    private fun toIInkStrokes(strokes: List<Stroke>): List<IInkStroke> = strokes.map { entity ->
        val points = entity.points.duplicate()
        val stride = entity.stride
        // This is the offset of the last point: for a limit of 12 with stride 3 it is 9, the start
        // of the fourth point.
        val inIndex = points.limit() - stride
        IInkStroke(points, stride, inIndex)
    }

    private fun initInkToTextConverter(languageIso: String?): InkToTextConverter? {
        // A converter is only built when there is none or its language differs from the requested
        // one, and a null key falls back to en_US.
        if (converter == null || converter?.language != languageIso) {
            converter = InkToTextConverter(context, languageIso ?: "en_US")
        }
        return converter
    }
}
