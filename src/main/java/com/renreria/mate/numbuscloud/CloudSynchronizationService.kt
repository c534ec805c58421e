package com.renreria.mate.numbuscloud

import com.renreria.mate.numbuscloud.models.DocumentPreview

/**
 * Returns null for a null preview. Includes only id, version and title.
 */
private fun DocumentPreview?.toShortString() = this?.let {
    "DocumentPreview(documentId=${this.documentId})" +
            ", versionNumber=${this.versionNumber}" +
            ", documentTitle=${this.documentTitle}"
}
