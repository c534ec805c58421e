package com.bravetec.montblanchub.recognition.conversion

import android.content.Context
import android.graphics.Matrix
import android.graphics.Typeface
import android.util.DisplayMetrics
import com.bravetec.montblanchub.recognition.drawing.fonts.FontMetricsProvider
import com.bravetec.montblanchub.recognition.drawing.model.IInkStroke
import com.bravetec.montblanchub.recognition.engine.IInkEngine
import com.myscript.iink.ContentPackage
import com.myscript.iink.ContentPart
import com.myscript.iink.Editor
import com.myscript.iink.MimeType
import com.myscript.iink.PointerEvent
import com.myscript.iink.Renderer
import com.myscript.iink.text.IFontMetricsProvider
import java.io.File
import java.util.Random
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * A class for recognizing the content of ink points and converting it into text with given MIME type.
 *
 * The input are strokes of ink points (see [convertToPointerEvents]) on a page with given dimensions.
 * Size of the page or canvas can be set to a different size specifically for text recognition.
 * All the input data are stored in an intermediate Iink input format and text is then recognized from this format.
 *
 * @param context application or activity context
 * @param language string containing language configuration, e.g. "en_US"
 */
class InkToTextConverter(context: Context,
                         val language: String) {

    // recognition engine
    private val engine: IInkEngine = IInkEngine(context, language)

    /**
     * Once set, exportText and recognizeText return an empty string instead of touching closed
     * engine objects.
     */
    private var isClosing = false

    // dummy renderer needed by the editor
    private val mRenderer: Renderer

    // dummy editor needed for the intermediate text recognition steps
    private val backgroundEditor: Editor

    // temporary content package needed for the editor operation
    private val backgroundPackage: ContentPackage

    // temporary file needed to fill the content package
    private val tempFile: File

    // typeface map for usage with custom fonts in export or rendering
    private val typefaceMap = HashMap<String, Typeface>()

    /**
     * Any of the following constants can be passed all the functions using them.
     */
    companion object {
        // global debug flag
        private const val DEBUG = false

        // empty string
        private const val EMPTY_STR = ""

        // we are hardcoding the reference DPI to 100 for simplicity
        const val NOTE_DPI = 100f

        // distance between two consecutive lines in mm
        const val LINE_SPACING_MM = 10f

        // format of the temporary file content package
        const val TEMP_FILE_SUFFIX = ".iink"

        // directory for the temporary file
        private const val TEMP_FILE_DIR = "tmp"

        // name of the temporary file
        private const val TEMP_FILE_NAME = "tempFile"

        // ContentType annotation for a page
        const val TEXT = "Text"
        const val MATH = "Math"
        const val DIAGRAM = "Diagram"
        const val DRAWING = "Drawing"

        // content type for a text document
        const val TEXT_DOC = "Text Document"

        // tags for logging purposes
        private val TAG: String by lazy { InkToTextConverter::class.java.simpleName }
    }

    init {
        // get density and DPI info about this device
        val displayMetrics = getDisplayMetrics()

        // create dummy renderer for the engine and a temporary content package
        mRenderer = engine.createRenderer(NOTE_DPI, NOTE_DPI, null)

        val customMetricsProvider : IFontMetricsProvider = FontMetricsProvider(displayMetrics, typefaceMap)

        // TEMP FILE
        tempFile = File("${context.cacheDir}${File.separator}$TEMP_FILE_DIR",
                "$TEMP_FILE_NAME${Random().nextInt(1000)}$TEMP_FILE_SUFFIX"
        )
        tempFile.deleteOnExit()

        // The editor must exist before setNewPart, which assigns the new part to it.
        backgroundEditor = engine.createEditor(mRenderer)

        backgroundEditor.setFontMetricsProvider(customMetricsProvider)

        // The package must be assigned before setNewPart; on this first call partCount is 0, so no
        // part is closed.
        backgroundPackage = engine.createPackage(tempFile)
        setNewPart()
    }

    /**
     * Main functionality of the class. Takes strokes and the page dimensions and recognizes the input and
     * returns it as text, which represents the input ([ContentType]).
     *
     * @param strokes the processor-ready strokes
     * @param transformation matrix to be applied to strokes in order to translate coordinates from view coordinate system to logical coordinate system
     * @param width page or canvas width
     * @param height page or canvas height
     * @return recognized text content, [EMPTY_STR] if the converter is closing or recognition fails
     */
    fun exportText(strokes: List<IInkStroke>,
                   transformation: Matrix,
                   width: Int,
                   height: Int) : String {

        if (isClosing) {
            return EMPTY_STR
        }
        // The view size is set before the strokes are sent, so recognition uses this page's
        // dimensions.
        backgroundEditor.setViewSize(width, height)

        val recognizedText: String = try {
            // Removes the previous call's content, so the export reflects only these strokes.
            clear()
            val p = convertToPointerEvents(strokes, transformation)

            recognizeText(
                    allPoints = p
            )

        } catch (e: IllegalStateException) {
            // Failures in the editor calls are reported to the caller as an empty string, not an
            // exception.
            EMPTY_STR
        }
        return recognizedText
    }

    /**
     * Lower-level function. On receiving points as [PointerEvent]s it sends them into the editor
     * and exports the resulting text in [MimeType.TEXT] MIME type.
     */
    @Throws(IllegalStateException::class)
    private fun recognizeText(allPoints: Array<PointerEvent>): String {
        if (isClosing) {
            return EMPTY_STR
        }
        backgroundEditor.pointerEvents(allPoints, false)
        // Recognition runs in the background; waiting until it is idle ensures the export sees all
        // the sent strokes.
        backgroundEditor.waitForIdle()
        // A null selection exports the whole part, not one block.
        return backgroundEditor.export_(null, MimeType.TEXT)
    }

    /**
     * Sets the content type of the input from the predefined constants.
     *
     * @param partType [InkToTextConverter.DIAGRAM], [InkToTextConverter.DRAWING], [InkToTextConverter.MATH] or [InkToTextConverter.TEXT]
     */
    private fun setNewPart(partType: String = TEXT) {
        // close current part
        if (backgroundPackage.partCount > 0) {
            // Only one part stays open at a time; the old one is closed before it is replaced.
            backgroundEditor.part.close()
        }
        // create new part
        val part: ContentPart = backgroundPackage.createPart(partType)
        backgroundEditor.part = part
    }

    private fun clear() {
        backgroundEditor.clear()
    }


    /**
     * Returns [DisplayMetrics] using default density and DPI.
     *
     * @return density-independent [DisplayMetrics]
     */
    private fun getDisplayMetrics(): DisplayMetrics {
        // Density and DPI are fixed at NOTE_DPI (100) rather than read from the device, so font
        // metrics match the renderer created with the same DPI on every device.
        val metrics = DisplayMetrics()
        metrics.density = 1f
        metrics.densityDpi = NOTE_DPI.toInt()
        metrics.scaledDensity = 1f
        metrics.xdpi = NOTE_DPI
        metrics.ydpi = NOTE_DPI
        return metrics
    }

    fun close() {
        // The flag is set first so calls to export stop before anything is closed. Each close
        // below is skipped if that object is already closed.
        isClosing = true

        if (!backgroundEditor.part.`package`.isClosed) {
            backgroundEditor.part.`package`.close()
        }
        if (!backgroundEditor.part.isClosed) {
            backgroundEditor.part.close()
        }
        if (!backgroundEditor.isClosed) {
            backgroundEditor.close()
        }
        if (!mRenderer.isClosed) {
            mRenderer.close()
        }
        if (!engine.isClosed()) {
            engine.close()
        }
        if (tempFile.exists()) {
            tempFile.delete()
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class ContentType

}
