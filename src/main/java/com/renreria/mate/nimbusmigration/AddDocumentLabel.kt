/*
 * Labels a sync info and document pair for log output by its local id, falling back to the text
 * null when none is set.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document

internal object AddDocumentLabel : (Pair<DocumentSyncInfo, Will2Document>) -> CharSequence {
    override fun invoke(pair: Pair<DocumentSyncInfo, Will2Document>): CharSequence =
        pair.first.localId ?: "null"
}
