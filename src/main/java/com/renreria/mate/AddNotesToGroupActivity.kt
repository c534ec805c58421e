/*
 * Screen for adding notes to a group. It reads the group id and the new-group flag from the
 * launching intent and hands them to AddNotesToGroupController, together with the view and itself
 * as listener. It reports back through an activity result, which carries the group id when the
 * group preview should open.
 */
package com.renreria.mate

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import com.renreria.mate.controller.AddNotesToGroupController
import com.renreria.mate.listener.AddNotesToGroupListener
import com.renreria.mate.view.AddNotesToGroupView

class AddNotesToGroupActivity : BaseActivity(), AddNotesToGroupListener {

    companion object {

        const val EXTRA_GROUP_ID = "extraGroupId"
        const val EXTRA_NEW_GROUP = "extraNewGroup"
    }

    private lateinit var view : AddNotesToGroupView
    private lateinit var controller: AddNotesToGroupController

    private lateinit var groupId: String
    private var isNewGroup: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_notes_to_group)

        view = findViewById(R.id.addNotesToGroupView)

        this.setOrientation()

        // A missing group id makes onCreate throw IllegalStateException, so groupId is always set
        // before the controller is built.
        intent.extras?.getString(EXTRA_GROUP_ID)?.also { groupId = it }
            ?: throw IllegalStateException("Pass $EXTRA_GROUP_ID to the intent bundle")
        isNewGroup = intent.extras?.getBoolean(EXTRA_NEW_GROUP) ?: false

        controller = AddNotesToGroupController(this, groupId, isNewGroup,view, this, lifecycle)
        view.delegateClickHandling(controller.onCLickListener)
    }

    /**
     * RESULT_OK with the group id asks the caller to open the group preview; otherwise the result
     * is RESULT_CANCELED, and the activity finishes either way.
     */
    override fun onFinishAddingNotes(openGroupPreview: Boolean) {
        if (openGroupPreview) {
            val intent = Intent().apply {
                putExtra(EXTRA_GROUP_ID, groupId)
            }
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    override fun onBackPressed() {
        // Back reports a result based on isNewGroup, so leaving a newly created group opens its
        // preview.
        onFinishAddingNotes(isNewGroup)
        super.onBackPressed()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The event first goes through normal dispatch and then to the library list's scale
        // detector; the returned value is the detector's, or false when there is no detector.
        super.dispatchTouchEvent(ev)
        return view.libraryRecyclerView.scaleDetector?.onTouchEvent(ev) ?: false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller.onConfigurationChanged(newConfig)
    }

}
