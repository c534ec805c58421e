/*
 * Wraps a MyScript iink Engine built from the certificate bytes and configures it once, at
 * construction. The configuration sets the recognizer search paths under the app's files
 * directory, a content-package temp folder in the cache directory, disabled text guides and the
 * recognition language. The remaining methods pass straight through to the engine to close it, or
 * to create renderers, editors and packages. An editor needs a renderer, so callers call
 * createRenderer before createEditor.
 */
package com.bravetec.montblanchub.recognition.engine

import android.content.Context
import com.bravetec.montblanchub.recognition.certificate.IInkCertificate
import com.myscript.iink.Configuration
import com.myscript.iink.ContentPackage
import com.myscript.iink.Editor
import com.myscript.iink.Engine
import com.myscript.iink.IRenderTarget
import com.myscript.iink.Renderer
import java.io.File
import java.io.IOException

class IInkEngine(context: Context, language: String) {
    companion object {
        private const val RECOGNIZER_DEFAULT_DIR = "default-recognizers"
        private const val RECOGNIZER_LANGUAGES_DIR = "recognition-assets"
        private const val CONFIG_DIR = "/conf"
        private const val TEMP_DIR = "/tmp"

        private const val LANGUAGE = "lang"
        private const val TEMP_FOLDER = "content-package.temp-folder"
        private const val SEARCH_PATH = "configuration-manager.search-path"
        private const val TEXT_GUIDES = "text.guides.enable"
    }

    /**
     * This is declared before the init block so the engine already exists when the block reads its
     * configuration, because Kotlin runs initializers and init blocks in source order.
     */
    val engine: Engine = Engine.create(IInkCertificate.getBytes())

    private val configuration: Configuration

    /**
     * This is read back from the engine configuration on each access rather than kept from the
     * constructor argument.
     */
    val language: String get() = configuration.getString(LANGUAGE)

    init {
        // With filesDir /data/app this yields /data/app/default-recognizers/conf. CONFIG_DIR
        // already starts with a slash, so no separator is added before it.
        val defaultRecognizerDir = context.filesDir.absolutePath + File.separator +
                RECOGNIZER_DEFAULT_DIR + CONFIG_DIR
        val languagesRecognizerDir = context.filesDir.absolutePath + File.separator +
                RECOGNIZER_LANGUAGES_DIR + CONFIG_DIR
        // TEMP_DIR carries its own leading slash, so the cache path is joined without
        // File.separator.
        val tempPath = context.cacheDir.absolutePath + TEMP_DIR

        configuration = engine.configuration
        configuration.setStringArray(
            SEARCH_PATH,
            arrayOf(
                defaultRecognizerDir,
                languagesRecognizerDir
            )
        )

        // set temporary folder used by content packages
        configuration.setString(TEMP_FOLDER, tempPath)

        // disable text-guides
        configuration.setBoolean(TEXT_GUIDES, false)

        // set recognition language
        configuration.setString(LANGUAGE, language)
    }

    fun isClosed() = engine.isClosed

    fun close() {
        engine.close()
    }

    fun createRenderer(dpiX: Float, dpiY: Float, renderTarget: IRenderTarget?): Renderer {
        return engine.createRenderer(dpiX, dpiY, renderTarget)
    }

    /**
     * The renderer comes from createRenderer on this same wrapper's engine.
     */
    fun createEditor(renderer: Renderer): Editor {
        return engine.createEditor(renderer)
    }

    @Throws(IOException::class)
    fun createPackage(file: File): ContentPackage {
        return engine.createPackage(file)
    }

    @Throws(IOException::class)
    fun openPackage(file: File): ContentPackage {
        return engine.openPackage(file)
    }
}
