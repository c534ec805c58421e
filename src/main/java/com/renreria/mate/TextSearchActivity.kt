/*
 * Runs a text search screen in which a controller over the layout's search view performs the
 * search. This activity answers the controller's callbacks by opening a note preview, showing a
 * login dialog or leaving. The search-in-groups flag is read from the launching intent and set
 * before initialize, which also receives any saved state. saveState writes that state back, and
 * returning from a preview refreshes the results adapter.
 */
package com.renreria.mate

import android.content.Intent
import android.os.Bundle
import com.renreria.mate.controller.LoginController
import com.renreria.mate.controller.TextSearchController
import com.renreria.mate.listener.TextSearchControllerListener
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.view.TextSearchActivityView

class TextSearchActivity : BaseActivity(),
    TextSearchControllerListener {

    private lateinit var textSearchController: TextSearchController
    private lateinit var loginController: LoginController

    companion object {
        const val EXTRA_SEARCH_IN_GROUPS: String = "extraSearchInGroups"
        const val REQUEST_CODE_PREVIEW: Int = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_text_search)
        super.setOrientation()

        // A missing extra defaults to false, so searching in groups is off.
        val shouldSearchInGroup = intent.getBooleanExtra(EXTRA_SEARCH_IN_GROUPS, false)

        textSearchController = TextSearchController(findViewById<TextSearchActivityView>(R.id.text_search_activity_view), this)
        textSearchController.setSearchInGroups(shouldSearchInGroup)
        textSearchController.initialize(savedInstanceState)

        loginController = LoginController(this, supportFragmentManager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code triggers the refresh, including a cancelled preview.
        if (requestCode == REQUEST_CODE_PREVIEW) {
            textSearchController.refreshAdapter()
        }
    }

    override fun onCancel() {
        // Cancel follows the same path as the back button, so the same display condition applies.
        onBackPressed()
    }

    override fun onBackPressed() {
        // Back only leaves while results are shown. In that case it first clears the current
        // collection's filter, passing true, and then finishes. Otherwise the press does nothing.
        if (textSearchController.isSearchResultsDisplayed()) {
            DatabaseManager.getInstance(this).let {
                it.currentCollection.clearFilter(true)
            }
            finish()
        }
    }

    override fun onNotePreviewRequested(position: Int) {
        val previewIntent = Intent(this, PreviewActivity::class.java)
        previewIntent.putExtra("enterFromSearch", true)
        previewIntent.putExtra("currentNotePosition", position)

        startActivityForResult(previewIntent, REQUEST_CODE_PREVIEW)
    }

    override fun onInkSpaceLoginRequested() {
        loginController.showInkSpaceLoginDialog()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        textSearchController.saveState(outState)
    }
}
