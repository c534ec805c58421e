/*
 * Holds a template's name, file and thumbnail paths, a generated default id, and a basic or custom
 * type.
 */
package com.renreria.mate.templates.model

import com.renreria.cloud.models.Payload

data class Template(
    val id: String = Payload.createUniqueWithDataType().base64EncodedData,
    val name: String,
    val templatePath: String,
    val thumbPath: String,
    val type: Type = Type.BASIC
) {
    enum class Type {
        BASIC,
        CUSTOM
    }
}
