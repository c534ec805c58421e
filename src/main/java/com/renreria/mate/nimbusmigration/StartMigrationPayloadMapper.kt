/*
 * Maps a Payload to its base64EncodedData, typed as a Function1 transform.
 */
package com.renreria.mate.nimbusmigration

import com.renreria.cloud.models.Payload

object StartMigrationPayloadMapper: Function1<Payload, CharSequence> {
    override fun invoke(it: Payload): CharSequence {
        return it.base64EncodedData
    }
}
