/*
 * When rendering completes, dismisses the edit screen's progress dialog: at once if it is showing,
 * otherwise after 400 ms, and not at all if there is none.
 */
package com.renreria.mate

import android.os.Handler
import com.renreria.mate.rendering.RenderListener

class EditNoteRenderListener(private val activity: EditNoteActivity) : RenderListener {

    override fun onRenderCompleted() {
        activity.progressDialog?.also { dialog ->
            Handler().postDelayed({ activity.dismissDialog() }, if (dialog.isShowing) 0 else 400)
        }
    }

}
