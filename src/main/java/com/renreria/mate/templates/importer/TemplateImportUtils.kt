/*
 * Builds the file names used for template preview and thumbnail images from a template id.
 */
package com.renreria.mate.templates.importer

internal class TemplateImportUtils {
    companion object {
        private const val TEMPLATE_IMAGE_NAME = "templateImage"
        private const val TEMPLATE_PREFIX_PREVIEW = "preview"
        private const val TEMPLATE_PREFIX_THUMB = "thumb"
        private const val IMAGE_EXTENSION  = ".jpg"

        /**
         * Example: id "__blank__" with isThumb true gives templateImage_thumb___blank__.jpg.
         */
        fun getFileName(id: String, isThumb: Boolean): String {
            return "${TEMPLATE_IMAGE_NAME}_${if (isThumb) TEMPLATE_PREFIX_THUMB else TEMPLATE_PREFIX_PREVIEW}_${escapeBase64(id)}$IMAGE_EXTENSION"
        }

        /**
         * Percent-encodes slash, plus and equals, so a slash in the id cannot add a directory
         * level to the file name. For example, "a/b+c=" becomes "a%2Fb%2Bc%3D".
         */
        private fun escapeBase64(source: String): String {
            return source.replace("/", "%2F").replace("+", "%2B").replace("=", "%3D")
        }
    }
}
