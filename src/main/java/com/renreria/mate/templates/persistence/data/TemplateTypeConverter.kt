/*
 * Room converter that stores Template.Type as its enum ordinal and reads it back.
 */
package com.renreria.mate.templates.persistence.data

import androidx.room.TypeConverter
import com.renreria.mate.templates.model.Template

class TemplateTypeConverter {
    @TypeConverter
    fun toTemplateType(type: Int): Template.Type {
        // Only the ordinals of BASIC and CUSTOM map back; any other stored integer throws.
        // Reordering the enum constants would change the meaning of stored rows.
        return when (type) {
            Template.Type.BASIC.ordinal -> Template.Type.BASIC
            Template.Type.CUSTOM.ordinal -> Template.Type.CUSTOM
            else -> throw IllegalArgumentException("Could not recognize template type.")
        }
    }

    @TypeConverter
    fun toInt(templateType: Template.Type): Int {
        return templateType.ordinal
    }
}
