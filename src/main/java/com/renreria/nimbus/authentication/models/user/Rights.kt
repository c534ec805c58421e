package com.renreria.nimbus.authentication.models.user

/**
 * Class describing all possible Rights.
 */
public sealed class Rights(right: String) {
    /**
     * An object containing the right required for search.
     */
    public object Search : Rights(SEARCH_TEXT)

    /**
     * An object containing the right required for synchronization.
     */
    public object Sync : Rights(SYNC_NODES)

    /**
     * An object containing the right required for real time collaboration.
     */
    public object RealTimeCollaboration : Rights(REAL_TIME_COLLABORATION)

    /**
     * A class containing all rights required for ink manipulation.
     */
    public sealed class InkManipulation(right: String) : Rights(right) {
        /**
         * An object containing the right required for conversion to plain text.
         */
        public object InkToPlainText : InkManipulation(INK_TO_PLAIN_TEXT)

        /**
         * An object containing the right required for conversion to rich text.
         */
        public object InkToRichText : InkManipulation(INK_TO_RICH_TEXT)

        /**
         * An object containing the right required for conversion to a document.
         */
        public object InkToDoc : InkManipulation(INK_TO_DOC)

        /**
         * An object containing the right required for conversion to video.
         */
        public object InkToVideo : InkManipulation(INK_TO_VIDEO)
    }

    /**
     * A class containing all rights required for document exporting.
     */
    public sealed class Export(right: String) : Rights(right) {
        /**
         * An object containing the right required for exporting to Svg.
         */
        public object Svg : Export(EXPORT_AS_SVG)

        /**
         * An object containing the right required for exporting to Psd.
         */
        public object Psd : Export(EXPORT_AS_PSD)

        /**
         * An object containing the right required for exporting to Pdf.
         */
        public object Pdf : Export(EXPORT_AS_PDF)

        /**
         * An object containing the right required for exporting to Png.
         */
        public object Png : Export(EXPORT_AS_PNG)

        /**
         * An object containing the right required for exporting to Jpg.
         */
        public object Jpg : Export(EXPORT_AS_JPG)
    }

    /**
     * A class containing all rights required for working with storage of different sizes.
     */
    public sealed class Storage(right: String) : Rights(right) {
        /**
         * An object containing the right required for small-sized storage.
         */
        public object Small : Storage(STORAGE_5GB)

        /**
         * An object containing the right required for middle-sized storage.
         */
        public object Medium : Storage(STORAGE_50GB)

        /**
         * An object containing the right required for large-sized storage.
         */
        public object Large : Storage(STORAGE_150GB)
    }

    /**
     * Private, so these strings are reachable only inside Rights and its nested subclasses.
     * Callers see the objects, never the raw values.
     */
    private companion object {
        /**
         * Export rights share the ink-to- prefix with the conversion rights, so the prefix alone
         * does not tell exports from conversions.
         */
        private const val EXPORT_AS_JPG = "ink-to-jpg"
        private const val EXPORT_AS_PDF = "ink-to-pdf"
        private const val EXPORT_AS_PNG = "ink-to-png"
        private const val EXPORT_AS_PSD = "ink-to-psd"
        private const val EXPORT_AS_SVG = "ink-to-svg"
        private const val INK_TO_DOC = "ink-to-doc"
        private const val INK_TO_PLAIN_TEXT = "ink-to-text"
        /**
         * Casing is mixed: the ink-to- values above are lowercase and these are uppercase. Kotlin
         * string comparison is case-sensitive, so keep each value exactly as spelled. Rich-text
         * conversion maps to the HTML value.
         */
        private const val INK_TO_RICH_TEXT = "INK-TO-HTML"
        private const val INK_TO_VIDEO = "INK-TO-VIDEO"
        private const val REAL_TIME_COLLABORATION = "RTC"
        private const val SEARCH_TEXT = "SEARCH-TEXT"
        /**
         * Storage objects map by size: Small is 5GB, Medium 50GB and Large 150GB.
         */
        private const val STORAGE_150GB = "STORAGE-150GB"
        private const val STORAGE_50GB = "STORAGE-50GB"
        private const val STORAGE_5GB = "STORAGE-5GB"
        private const val SYNC_NODES = "SYNC-NODES"
    }
}
