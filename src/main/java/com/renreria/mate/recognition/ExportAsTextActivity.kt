/*
 * Lets the user turn a set of stored notes into exportable text and returns that text to the
 * caller. The note IDs arrive as an intent extra, are looked up in the database, and go to an
 * ExportAsTextController, which then handles all clicks from the layout's ExportAsTextView. The
 * controller answers through the listener callbacks: cancelling, exporting the text with its MIME
 * type, or asking for another language. A language change makes a round trip through the settings
 * screen, and the chosen key is passed back to the controller. Every exit path goes through
 * finish, which closes the controller if one was created.
 */
package com.renreria.mate.recognition

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renreria.mate.BaseActivity
import com.renreria.mate.R
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper

class ExportAsTextActivity : BaseActivity(), ExportAsTextControllerListener {
    private lateinit var exportAsTextController: ExportAsTextBase

    private val exportAsTextView by lazy { findViewById<ExportAsTextView>(R.id.export_as_text_container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_export_as_text)
        super.setOrientation()

        // A missing extra and an empty list are both treated as an error, so the controller is
        // only built when there is at least one ID.
        val noteIds = intent.getStringArrayListExtra(EXTRA_NOTE_IDS)
        if (noteIds.isNullOrEmpty()) {
            // no notes provided to export as text, this is wrong
            onInvalidNoteList()
        } else {
            // 1. load the Note objects
            val dbManager = DatabaseManager.getInstance(this)
            // Notes keep the order of the incoming IDs, and that order decides the order of the
            // exported text.
            val notes = noteIds.map { dbManager.findNoteById(it) }

            // 2. pass them to the controller
            exportAsTextController = ExportAsTextController(exportAsTextView, this, notes)

            // 3. set the controller as handler for the fired actions
            exportAsTextView.delegateClickHandling(exportAsTextController)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only a successful return from the settings request started in
        // onExportLanguageChangeRequested is handled, and any other result leaves the current text
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SETTINGS) {
            if (data != null) {
                val currentlySelectedLanguage = data.getStringExtra(EXTRA_KEY_SELECTED_LANGUAGE)

                // apply the language change on the text
                exportAsTextController.refreshExportLanguage(currentlySelectedLanguage)
            }
        }
    }

    override fun onCancel() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onExportRequested(text: String, mimeType: String) {
        setResult(
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra(EXTRA_EXPORTED_TEXT, text)
                    putExtra(EXTRA_MIME_TYPE, mimeType)
                }
        )
        finish()
    }

    /**
     * The settings screen is opened on its export language section with the current selection
     * preselected and a flag asking it not to persist the choice, so the pick only affects this
     * export.
     */
    override fun onExportLanguageChangeRequested(currentSelection: String) {
        val additionalSettingArguments = Bundle().apply {
            putBoolean(EXTRA_KEY_DO_NOT_PERSIST_SELECTION, true)
            putString(EXTRA_KEY_SELECTED_LANGUAGE, currentSelection)
        }

        ActivityHelper.intentTo(Activities.Settings).apply {
            putExtra("settings_section", "settings_export_language")
            putExtra("settings_fragment_extras", additionalSettingArguments)
            startActivityForResult(this, REQUEST_CODE_SETTINGS)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        }
    }

    override fun finish() {
        // The guard is needed because onInvalidNoteList finishes before the controller is ever
        // assigned.
        if (::exportAsTextController.isInitialized) {
            exportAsTextController.close()
        }
        super.finish()
        // Passing zero for both animations makes the activity close without an exit transition.
        overridePendingTransition(0, 0)
    }

    private fun onInvalidNoteList() {
        setResult(RESULT_ERROR)
        finish()
    }

    companion object {
        private const val DEBUG = false

        const val EXTRA_NOTE_IDS = "note_ids"
        const val EXTRA_EXPORTED_TEXT: String = "exported_text"
        const val EXTRA_MIME_TYPE: String = "mime_type"

        /**
         * RESULT_FIRST_USER is 1, so this result code is 2 and cannot clash with RESULT_OK or
         * RESULT_CANCELED.
         */
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 1

        const val EXTRA_KEY_SELECTED_LANGUAGE: String = "selectedLanguage"
        const val EXTRA_KEY_DO_NOT_PERSIST_SELECTION: String = "persistLanguageSelection"

        private const val REQUEST_CODE_SETTINGS = 101
    }
}
