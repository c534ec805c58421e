/*
 * Resolves image paths for a template id. When the id is null, or the repository has no row for
 * it, the lookup falls back to the built-in blank template. getInstance lazily builds one shared
 * provider over the repository backed by TemplateDatabase, and initializeDatabase starts seeding
 * the basic templates. The two lookup methods run their suspend repository calls inside rxSingle,
 * so RxJava callers get a Single that emits the chosen path.
 */
package com.renreria.mate.templates

import android.content.Context
import com.renreria.mate.templates.importer.BasicTemplatesImporter.Companion.BLANK_TEMPLATE_ID
import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.persistence.TemplateDatabase
import com.renreria.mate.templates.persistence.TemplateRepository
import io.reactivex.Single
import kotlinx.coroutines.Job
import kotlinx.coroutines.rx2.rxSingle

class TemplateProvider private constructor(
    private val templateRepository: TemplateRepository
) {
    /**
     * Returns the coroutine Job of the seeding work so a caller can wait for it or cancel it.
     */
    fun initializeDatabase(context: Context): Job = TemplateDatabase.getDatabase(context).insertBasicTemplates(context)

    @Suppress("unused")
    fun getTemplateUri(templateId: String?): Single<String> = rxSingle {
        if (templateId == null) {
            getDefaultTemplate().templatePath
        } else {
            templateRepository.getTemplate(templateId)?.templatePath ?: getDefaultTemplate().templatePath
        }
    }

    @Suppress("unused")
    fun getThumbUri(templateId: String?): Single<String> = rxSingle {
        if (templateId == null) {
            getDefaultTemplate().thumbPath
        } else {
            templateRepository.getTemplate(templateId)?.thumbPath ?: getDefaultTemplate().thumbPath
        }
    }

    /**
     * Asserts that the blank template row exists; if it does not, the !! throws inside rxSingle
     * and the returned Single emits that error instead of a path.
     */
    private suspend fun getDefaultTemplate(): Template = templateRepository.getTemplate(BLANK_TEMPLATE_ID)!!

    companion object {
        @Volatile
        private var INSTANCE: TemplateProvider? = null

        @JvmStatic
        fun getInstance(context: Context): TemplateProvider =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: TemplateProvider(
                    TemplateRepository(TemplateDatabase.getDatabase(context.applicationContext).templateDao())
                ).also { INSTANCE = it }
            }
    }
}
