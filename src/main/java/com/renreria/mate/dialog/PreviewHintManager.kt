package com.renreria.mate.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View

import com.renreria.mate.R
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.PreviewView

class PreviewHintManager(private val context: Context, private val previewView: PreviewView) {
    private val appPreferences = Preferences.getAppPreferences(context)

    /**
     * The stored preference records the next hint to show; HINT_NONE shows nothing.
     */
    fun checkForHints() {
        val hintNumber = appPreferences.previewHintShown
        when (hintNumber) {
            HINT_NONE -> {
            }
            HINT_SPLIT -> {
                showHintDialog(R.array.preview_hint_split, previewView.overflowButton)
            }
            HINT_SEMANTIC_INK -> {
                // Anchored at explicit coordinates: the overflow button's right edge, half the
                // semantic button's height below its bottom.
                showHintDialog(R.array.preview_hint_semantic_ink, previewView.overflowButton.right, previewView.semanticOverflowButton.bottom + previewView.semanticOverflowButton.height / 2)
            }
        }
    }

    private fun showHintDialog(arr: Int, anchorView: View) {
        val menuData = ListMenuFactory.getMenuData(context, arr)
        val viewRect = getViewRect()
        getHintMenuHelper().showMenu(anchorView, viewRect, menuData, R.style.ContextMenu_Hint)
    }

    private fun showHintDialog(arr: Int, x: Int, y: Int) {
        val menuData = ListMenuFactory.getMenuData(context, arr)
        val viewRect = getViewRect()
        getHintMenuHelper().showMenu(x, y, viewRect, menuData, R.style.ContextMenu_Hint)

    }

    private fun getViewRect() = Rect(previewView.left, previewView.top, previewView.right, previewView.bottom)

    /**
     * Creates ContextMenuHelper object that handles hints shown on top of preview view.
     *
     * @return ContextMenuHelper object that handles hints shown on top of preview view.
     */
    private fun getHintMenuHelper(): ContextMenuHelper {
        // A new helper is built for each hint, each carrying its own dismiss listener.
        val contextMenuHelper = ContextMenuHelper(context)
        contextMenuHelper.setOnDismissListener(getOnHintDismissListener())

        return contextMenuHelper
    }

    /**
     * Creates OnDismissListener object for hints shown on top of preview view.
     *
     * @return OnDismissListener object for hints shown on top of preview view.
     */
    private fun getOnHintDismissListener(): DialogInterface.OnDismissListener {
        return DialogInterface.OnDismissListener {
            handleHintDismissed()
        }
    }

    /**
     * Dismissal advances the stored hint and re-checks, chaining split → semantic ink → none; the
     * chain stops at HINT_NONE.
     */
    private fun handleHintDismissed() {
        appPreferences.previewHintShown = getNextShownHint()
        checkForHints()
    }

    /**
     * Gets id of the next hint shown on top of preview view.
     */
    private fun getNextShownHint(): Int {
        // Any stored value other than HINT_SPLIT, including unknown ones, maps to HINT_NONE.
        return when(appPreferences.previewHintShown) {
            HINT_SPLIT -> HINT_SEMANTIC_INK
            else -> HINT_NONE
        }
    }

    companion object {
        const val HINT_NONE = 0
        const val HINT_SPLIT = 1
        const val HINT_SEMANTIC_INK = 2
    }
}
