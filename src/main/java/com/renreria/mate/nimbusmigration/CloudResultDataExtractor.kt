/*
 * Pulls the payload out of a cloud result that holds a sync info and document pair, as a function
 * object that can be passed wherever such a mapping is expected.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.mate.numbuscloud.models.DocumentSyncInfo
import com.renreria.mate.numbuscloud.models.Will2Document
import com.renreria.mate.numbuscloud.result.CloudResult

internal object CloudResultDataExtractor :
    (CloudResult<Pair<DocumentSyncInfo, Will2Document>>) -> Pair<DocumentSyncInfo, Will2Document>? {
    override fun invoke(cloudResult: CloudResult<Pair<DocumentSyncInfo, Will2Document>>): Pair<DocumentSyncInfo, Will2Document>? =
        cloudResult.data
}
