/*
 * Hosts a tag manager screen in which a controller drives the view, and the navigator callback
 * returns the chosen tag to the caller as an OK result under TAG_RESULT.
 */
package com.renreria.mate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renreria.mate.controller.TagManagerController

class TagManagerActivity : BaseActivity(),
    TagManagerController.TagFragmentNavigator {

    private lateinit var tagManagerController: TagManagerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tag_manager)
        super.setOrientation()
        // setContentView must run first so that findViewById can locate the view handed to the
        // controller.
        tagManagerController = TagManagerController(this, this, findViewById(R.id.tag_manager_view))
    }

    override fun finishWithResult(selectedTag: String) {
        val returnIntent = Intent()
        returnIntent.putExtra(TAG_RESULT, selectedTag)
        setResult(Activity.RESULT_OK, returnIntent)
        finish()
    }

    companion object {
        const val TAG_RESULT = "TagResult"
    }
}
