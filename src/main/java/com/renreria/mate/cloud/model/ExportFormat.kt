/*
 * Closed set of export formats, each a singleton object holding a lowercase string name from the
 * private constants in the companion object.
 */
package com.renreria.mate.cloud.model

/**
 * A when over ExportFormat can be exhaustive without an else branch, and name is the only data
 * each format carries.
 */
sealed class ExportFormat(val name: String) {
    object Doc : ExportFormat(FORMAT_DOC)
    object Text : ExportFormat(FORMAT_TEXT)
    object Jpg : ExportFormat(FORMAT_JPG)
    object Png : ExportFormat(FORMAT_PNG)
    object Pdf : ExportFormat(FORMAT_PDF)
    object Svg : ExportFormat(FORMAT_SVG)
    object Will : ExportFormat(FORMAT_WILL)
    /**
     * Video and Semantic are named mp4 and ner, not after their object names.
     */
    object Video : ExportFormat(FORMAT_MP4)
    object Semantic : ExportFormat(FORMAT_NER)

    companion object {
        /**
         * These are const val, so their values are inlined at compile time and ready when the
         * objects above are built.
         */
        private const val FORMAT_DOC = "doc"
        private const val FORMAT_TEXT = "text"
        private const val FORMAT_JPG = "jpg"
        private const val FORMAT_PNG = "png"
        private const val FORMAT_PDF = "pdf"
        private const val FORMAT_SVG = "svg"
        private const val FORMAT_NER = "ner"
        private const val FORMAT_WILL = "will"
        private const val FORMAT_MP4 = "mp4"
    }
}
