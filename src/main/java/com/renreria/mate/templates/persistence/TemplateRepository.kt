/*
 * Converts between templates and DAO entities so that callers deal only in Template. Reads come
 * back as a paged source or a single lookup, and batch deletes also remove template files from
 * disk.
 */
package com.renreria.mate.templates.persistence

import androidx.paging.DataSource

import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.persistence.data.TemplateDao
import com.renreria.mate.templates.persistence.data.toEntity
import com.renreria.mate.templates.persistence.data.toTemplate

import java.io.File

class TemplateRepository(private val templateDao: TemplateDao) {

    private companion object {
        private val TAG: String by lazy {
            TemplateRepository::class.java.simpleName
        }
    }

    fun getTemplates(): DataSource.Factory<Int, Template> {
        // mapByPage converts each loaded page of entities into templates, and a null page stays
        // null.
        return templateDao.getAllTemplates().mapByPage { templates -> templates?.map { it.toTemplate() } }
    }

    /**
     * Returns null when the DAO finds no row with this id.
     */
    suspend fun getTemplate(id: String) = templateDao.getTemplate(id)?.toTemplate()

    suspend fun insertTemplate(template: Template) {
        templateDao.insertTemplate(template.toEntity())
    }

    suspend fun insertTemplates(templates: List<Template>) {
        templateDao.insertTemplates(templates.map { it.toEntity() })
    }

    suspend fun deleteTemplate(template: Template) {
        templateDao.deleteTemplate(template.toEntity())
    }

    suspend fun deleteTemplates(templates: List<Template>) {
        templateDao.deleteTemplates(templates.map { it.toEntity() })
        // Runs after the rows are deleted. File.delete returns false rather than throwing when a
        // file is missing, and that result is ignored.
        deleteTemplateImages(templates)
    }

    private fun deleteTemplateImages(templates: List<Template>) {
        templates.forEach {
            File(it.templatePath).delete()
        }
    }
}
