/*
 * Forwards rendering view notifications to the edit screen: size changes refresh the context menu
 * position, and finished rendering hides the loading indicator through a post to the view.
 */
package com.renreria.mate

import com.renreria.mate.view.PathRenderingView

class EditNoteNotificationsListener(private val activity: EditNoteActivity): PathRenderingView.NotificationsListener {

    override fun onSizeChanged() {
        activity.refreshContextMenuPosition()
    }

    override fun onRenderingFinished() {
        activity.editNoteView.post {
            activity.editNoteView.hideLoadingIndicator()
        }
    }

}
