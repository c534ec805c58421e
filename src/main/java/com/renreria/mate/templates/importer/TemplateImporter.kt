/*
 * Imports a PDF that another app shares or opens with this app, and turns it into a custom
 * template image. handleImageImportRequest copies the incoming URI into a cache temp file and
 * keeps it in pdfFile. startFileImport then checks the file's size, loads it with PDFBox and
 * validates it; on success it posts templateNameAlertShown so the user can be asked for a title.
 * importFile then renders the first page twice with Android's PdfRenderer, once at preview size
 * and once at thumbnail size, as JPEGs under filesDir/templates, and deletes the PDF. Every
 * failure is posted to importErrorShown as a pair of string resources, and pdfFile must be
 * assigned before importFile or deletePdf runs.
 */
package com.renreria.mate.templates.importer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.renreria.cloud.models.Payload
import com.renreria.mate.templates.R
import com.renreria.mate.templates.model.Template
import com.renreria.mate.uicommon.utils.PreviewSizeUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink
import okio.source

class TemplateImporter(private val context: Context) {

    companion object {
        private val TAG by lazy { TemplateImporter::class.java.simpleName }

        const val TEMPLATES_FILE_DIR = "templates"

        // 5MB
        private const val MAX_FILE_SIZE = 5 * 1024 * 1024

        private const val PDF_EXTENSION = ".pdf"
        private const val TEMP_PDF_NAME = "tempPdf"
        private const val FIRST_PAGE_INDEX = 0

        /**
         * Sizes in points (72 DPI) or 300 DPI pixels, each allowing about one unit either side;
         * for example A4 at 595x842 points falls inside 594..596 by 840..843.
         */
        private val A5_WIDTH_72DPI = 419.0..421.0
        private val A5_HEIGHT_72DPI = 594.0..596.0
        private val A5_WIDTH_300DPI = 1747.0..1749.0
        private val A5_HEIGHT_300DPI = 2479.0..2481.0
        private val A4_WIDTH_72DPI = 594.0..596.0
        private val A4_HEIGHT_72DPI = 840.0..843.0
        private val A4_WIDTH_300DPI = 2479.0..2481.0
        private val A4_HEIGHT_300DPI = 3507.0..3509.0
        private val LETTER_WIDTH_300DPI = 2549.0..2551.0
        private val LETTER_HEIGHT_300DPI = 3299.0..3301.0
        private val LETTER_WIDTH_72DPI = 611.0..613.0
        private val LETTER_HEIGHT_72DPI = 791.0..793.0
        /**
         * Compared with exact float equality in isSizeValid, so these sizes get no tolerance.
         */
        private const val APP_GENERATED_WIDTH_A5 = 1748F
        private const val APP_GENERATED_WIDTH_A4 = 2551F
        private const val APP_GENERATED_HEIGHT_A5 = 2551F
        private const val APP_GENERATED_HEIGHT_A4 = 3508F
    }

    /**
     * Created by init if it is missing; rendered JPEGs are written here and persist after the temp
     * PDF is deleted.
     */
    private val templatesImportDir: File = File(context.filesDir.absolutePath, TEMPLATES_FILE_DIR)

    /**
     * Assigned only after createPdfFile succeeds; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pdfFile: File

    private val _isImporting = MutableLiveData<Boolean>()
    val isImporting: LiveData<Boolean> = _isImporting

    /**
     * Posted true once a PDF passes validation, signalling that importFile may now be called with
     * a title.
     */
    val templateNameAlertShown = MutableLiveData<Boolean>(false)

    val importErrorShown = MutableLiveData<TemplateErrorInfo>()

    init {
        // PDFBox on Android must have its resources initialised before PDDocument.load is called.
        PDFBoxResourceLoader.init(context.applicationContext)
        if (!templatesImportDir.exists()) {
            templatesImportDir.mkdirs()
        }
    }

    /**
     * Only ACTION_SEND and ACTION_VIEW are handled and any other action is ignored; SEND must
     * carry the PDF type from resources, while VIEW takes the data URI without checking its type.
     */
    suspend fun handleImageImportRequest(action: String?, data: Intent) {
        if (action == null) return

        if (action == Intent.ACTION_SEND) {
            if (context.getString(R.string.import_pdf) == data.type) {
                data.clipData?.let {
                    // Only the first shared item is imported; a null clipData makes the whole
                    // request a silent no-op.
                    val itemAt = it.getItemAt(0)
                    val uri = itemAt.uri
                    createPdfFile(uri)?.let { file ->
                        pdfFile = file
                        startFileImport()
                    }
                }
            } else {
                importErrorShown.value = TemplateErrorInfo(R.string.template_error_dialog_title, R.string.template_error_dialog_file_type_desc)
                return
            }
        } else if (action == Intent.ACTION_VIEW) {
            val dataString = data.dataString ?: return
            val uri = Uri.parse(dataString)
            createPdfFile(uri)?.let { file ->
                pdfFile = file
                startFileImport()
            }
        }
    }

    /**
     * Both renders read the same pdfFile, and the file is deleted afterwards, so a second call
     * needs a new import request first.
     */
    suspend fun importFile(title: String): Template? {
        return withContext(Dispatchers.IO) {
            _isImporting.postValue(true)
            val payload = Payload.createUniqueWithDataType()

            val id = payload.base64EncodedData

            val regularSize = PreviewSizeUtils.getPreviewSize(context, 864, 1188)

            var imageFileName = TemplateImportUtils.getFileName(id, false)
            // A failed render becomes an empty path, which the isNotBlank check below turns into
            // the damaged-file error.
            val templatePath = convertPdfToImage(pdfFile, imageFileName, regularSize.width, regularSize.height)?.absolutePath ?: ""

            val thumbnailSize = PreviewSizeUtils.getThumbSize(context, 864, 1188)
            imageFileName = TemplateImportUtils.getFileName(id, true)
            val thumbnailPath = convertPdfToImage(pdfFile, imageFileName, thumbnailSize.width, thumbnailSize.height)?.absolutePath ?: ""

            _isImporting.postValue(false)
            // Deleted whatever the outcome, including when a render fails.
            deletePdf()

            if (templatePath.isNotBlank() && thumbnailPath.isNotBlank()) {
                Template(id, title, templatePath, thumbnailPath, Template.Type.CUSTOM)
            } else {
                importErrorShown.postValue(TemplateErrorInfo(R.string.damaged_file_title, R.string.damaged_file_msg))
                null
            }
        }
    }

    fun deletePdf() {
        pdfFile.delete()
    }

    private suspend fun startFileImport() {
        withContext(Dispatchers.IO) {
            // The check is strictly greater than, so a file of exactly 5,242,880 bytes is
            // accepted.
            if (pdfFile.length() > MAX_FILE_SIZE) {
                importErrorShown.postValue(TemplateErrorInfo(R.string.template_error_dialog_title, R.string.template_error_dialog_file_size_desc))
                deletePdf()
                return@withContext
            }
            var document: PDDocument? = null
            try {
                // If this throws IOException, document stays null and the validation block below
                // is skipped.
                document = PDDocument.load(pdfFile)
            } catch (e: IOException) {
                _isImporting.postValue(false)
                importErrorShown.postValue(TemplateErrorInfo(R.string.damaged_file_title, R.string.damaged_file_msg))
                deletePdf()
            }

            document?.let {
                // Any exception thrown during validation, such as reading page 0 of an empty
                // document, is reported as a damaged file.
                when (val validationResult = try { validatePdf(it) } catch (e: Exception) { Validator.InvalidPdf(R.string.damaged_file_msg) }) {
                    is Validator.ValidPdf -> {
                        templateNameAlertShown.postValue(true)
                        // Only the PDFBox handle is closed; the temp file is kept for importFile.
                        it.close()
                    }
                    is Validator.InvalidPdf -> {
                        it.close()
                        _isImporting.postValue(false)
                        importErrorShown.postValue(TemplateErrorInfo(R.string.template_error_dialog_title, validationResult.errorMessage))
                        deletePdf()
                    }
                }
            }
        }
    }

    /**
     * If openInputStream returns null, an empty temp file is still returned. Only
     * SecurityException is caught here, so an IOException during the copy reaches the caller.
     */
    private suspend fun createPdfFile(uri: Uri) = withContext(Dispatchers.IO) {
        return@withContext try {
            File.createTempFile(TEMP_PDF_NAME, PDF_EXTENSION, context.cacheDir).also { file ->
                file.deleteOnExit()
                context.contentResolver.openInputStream(uri)?.source()?.buffer()?.use { source ->
                    file.sink().buffer().use { sink ->
                        sink.writeAll(source)
                    }
                }
            }
        } catch (exception: SecurityException) {
            importErrorShown.postValue(TemplateErrorInfo(R.string.template_error_dialog_wrong_method_title, R.string.template_error_dialog_wrong_method_desc))
            null
        }
    }

    private fun validatePdf(pdf: PDDocument): Validator {
        // The first page is read before the page-count check, so a document with no pages throws
        // here instead of getting the page-count message.
        val pageRect = pdf.getPage(FIRST_PAGE_INDEX).bBox
        // The first matching branch sets the message, so a multi-page encrypted file is reported
        // as having too many pages.
        return when {
            pdf.numberOfPages != 1 -> Validator.InvalidPdf(R.string.template_error_dialog_pdf_more_than_one_page)
            pdf.isEncrypted -> Validator.InvalidPdf(R.string.template_error_dialog_pdf_encrypted)
            // A square page passes this check because only strictly landscape pages are rejected.
            pageRect.height < pageRect.width -> Validator.InvalidPdf(R.string.template_error_dialog_pdf_not_portrait)
            !isSizeValid(pageRect) -> Validator.InvalidPdf(R.string.template_error_dialog_pdf_invalid_size)
            else -> Validator.ValidPdf
        }
    }

    /**
     * Accepts A5, A4 or Letter, in points or at 300 DPI, plus two exact app sizes; for example a
     * Letter page of 612x792 matches 611..613 by 791..793.
     */
    private fun isSizeValid(pageRect: PDRectangle): Boolean {
        val width = pageRect.width
        val height = pageRect.height

        return when {
            width.toDouble() in A5_WIDTH_72DPI && height.toDouble() in A5_HEIGHT_72DPI ||
                    width.toDouble() in A5_WIDTH_300DPI && height.toDouble() in A5_HEIGHT_300DPI -> true
            width.toDouble() in A4_WIDTH_72DPI && height.toDouble() in A4_HEIGHT_72DPI ||
                    width.toDouble() in A4_WIDTH_300DPI && height.toDouble() in A4_HEIGHT_300DPI -> true
            width.toDouble() in LETTER_WIDTH_72DPI && height.toDouble() in LETTER_HEIGHT_72DPI ||
                    width.toDouble() in LETTER_WIDTH_300DPI && height.toDouble() in LETTER_HEIGHT_300DPI -> true
            width == APP_GENERATED_WIDTH_A4 && height == APP_GENERATED_HEIGHT_A4 -> true
            width == APP_GENERATED_WIDTH_A5 && height == APP_GENERATED_HEIGHT_A5 -> true
            else -> false
        }
    }

    /**
     * With no clip or transform, the page is drawn to fill the whole bitmap at the requested width
     * and height.
     */
    private fun convertPdfToImage(pdfFile: File, fileName: String, width: Int, height: Int): File? {
        var pdfRenderer: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        var fileDescriptor: ParcelFileDescriptor? = null
        return try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            pdfRenderer = PdfRenderer(fileDescriptor)

            val bitmapImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                // make transparent areas white
                eraseColor(Color.WHITE)
            }

            page = pdfRenderer.openPage(0)
            page.render(bitmapImage, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            val imageFilePath = File(templatesImportDir, fileName)
            // An existing file of the same name is overwritten by the stream below.
            if (!imageFilePath.exists()) {
                imageFilePath.createNewFile()
            }
            FileOutputStream(imageFilePath).use { fileOutputStream ->
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            }
            imageFilePath
        } catch (exception: IOException) {
            importErrorShown.postValue(TemplateErrorInfo(R.string.template_error_dialog_pdf_rendering_title,
                    R.string.template_error_dialog_pdf_rendering_desc))
            null
        } finally {
            page?.close()
            pdfRenderer?.close()
            // PdfRenderer takes ownership of the descriptor and closes it, so the descriptor is
            // closed directly only when constructing the renderer failed.
            if (pdfRenderer == null) fileDescriptor?.close()
        }
    }

    /**
     * Result of validatePdf; InvalidPdf carries the string resource that becomes the error dialog
     * message.
     */
    private sealed class Validator {
        object ValidPdf : Validator()
        data class InvalidPdf(@StringRes val errorMessage: Int) : Validator()
    }

    /**
     * Title and message string resources posted through importErrorShown for the UI to show as an
     * error dialog.
     */
    data class TemplateErrorInfo(
            @StringRes val title: Int,
            @StringRes val message: Int
    )
}
