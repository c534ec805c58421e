/*
 * Labels a document pair for the update log by its local id, or the text null when it has none.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document

internal object UpdateDocumentLabel : (Pair<DocumentSyncInfo, Will2Document>) -> CharSequence {
    override fun invoke(pair: Pair<DocumentSyncInfo, Will2Document>): CharSequence =
        pair.first.localId ?: "null"
}
