/*
 * Room row for one template in the TEMPLATES table, keyed by id; the type column relies on a
 * separate type converter.
 */
package com.renreria.mate.templates.persistence.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renreria.mate.templates.model.Template

private const val TABLE_NAME = "TEMPLATES"

/**
 * lastModificationDate defaults to the construction time in milliseconds, so each new instance
 * gets a fresh stamp.
 */
@Entity(tableName = TABLE_NAME)
data class TemplateEntity(
        @PrimaryKey
        val id: String,
        val name: String,
        val templatePath: String,
        val thumbPath: String,
        val type: Template.Type,
        val lastModificationDate: Long = System.currentTimeMillis()
)
