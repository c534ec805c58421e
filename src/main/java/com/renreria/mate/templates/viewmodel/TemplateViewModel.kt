/*
 * Holds the state for a template list screen: a paged list of templates read from the repository,
 * a selection mode, the current selection, and alert flags taken from the importer. Import
 * requests and file imports are handed to TemplateImporter. When importFile yields a template, it
 * is inserted into the repository and an analytics event is logged. Deleting templates can drop
 * the screen back to DEFAULT when no custom template is left in the loaded list.
 */
package com.renreria.mate.templates.viewmodel

import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import androidx.paging.LivePagedListBuilder

import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.templates.importer.TemplateImporter
import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.persistence.TemplateDatabase
import com.renreria.mate.templates.persistence.TemplateRepository

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Suppress("unused")
class TemplateViewModel(app: Application): AndroidViewModel(app), LifecycleObserver {

    companion object {
        private const val PAGE_SIZE = 20
        /**
         * Pages hold 20 items and unloaded rows show as placeholders; at most 60 items (three
         * pages) stay in memory.
         */
        private val config = PagedList.Config.Builder()
                .setPageSize(PAGE_SIZE)
                .setEnablePlaceholders(true)
                .setMaxSize(PAGE_SIZE * 3)
                .build()
    }

    enum class SelectionState {
        DEFAULT,
        MULTI_SELECT,
        CHANGE_TEMPLATE
    }

    /**
     * Starts at DEFAULT so observers get a mode on first subscription.
     */
    private val _selectionState = MutableLiveData<SelectionState>().apply { value = SelectionState.DEFAULT }
    private val templateRepository = TemplateRepository(TemplateDatabase.getDatabase(app).templateDao())
    private val templateImporter: TemplateImporter = TemplateImporter(app.applicationContext)

    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils by lazy {
        FirebaseAnalyticsUtils.getInstance(app.applicationContext)
    }

    val templates: LiveData<PagedList<Template>> = LivePagedListBuilder(templateRepository.getTemplates(), config).build()
    val selectionState: LiveData<SelectionState> = _selectionState
    /**
     * Starts as an empty list rather than null.
     */
    val selectedTemplates = MutableLiveData<MutableList<Template>>().apply { value = ArrayList() }
    val isImporting = templateImporter.isImporting
    val importErrorAlertShown = templateImporter.importErrorShown
    val templateNameAlertShown = templateImporter.templateNameAlertShown
    val deleteTemplateAlertShown = MutableLiveData<Boolean>()

    /**
     * Runs in viewModelScope, so an unfinished import is cancelled when the ViewModel is cleared.
     */
    fun handleImportRequest(action: String?, data: Intent) = viewModelScope.launch {
        templateImporter.handleImageImportRequest(action, data)
    }

    fun startFileImport(title: String) = viewModelScope.launch {
        // A null result skips both the insert and the analytics event.
        templateImporter.importFile(title)?.let {
            templateRepository.insertTemplate(it)
            // Firebase Analytics logging
            firebaseAnalyticsUtils.makeAddTemplateAnalyticsEvent("Templates Manager")
        }
    }

    fun cancelImport() {
        templateNameAlertShown.value = false
        templateImporter.deletePdf()
    }

    fun removeTemplates(templateList: List<Template>) = viewModelScope.launch {
        templateRepository.deleteTemplates(templateList)

        // If no custom templates remain after the deletion, go back to the DEFAULT state
            val customTemplates = templates.value?.toList()?.filterNotNull()?.filter { template ->
                templateList.none { it.id == template.id }
        }?.firstOrNull { it.type == Template.Type.CUSTOM }
        // The check reads the already loaded list, minus deleted ids, and drops null placeholders.
        // Example: loaded [A custom, B built-in] and deleting [A] leaves no custom template, so
        // the state goes to DEFAULT.
        if (customTemplates == null)
            changeState(SelectionState.DEFAULT)

        // Firebase Analytics logging
        firebaseAnalyticsUtils.makeDeleteTemplateAnalyticsEvent("Templates Manager")
    }

    /**
     * Sets the LiveData value directly, so callers must be on the main thread.
     */
    fun changeState(state: SelectionState) {
        _selectionState.value = state
    }

}
