/*
 * Once inflation has finished, gives the sign-up RecyclerView a vertical LinearLayoutManager and a
 * SignUpViewAdapter built from the title and description string arrays.
 */
package com.renreria.mate.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renreria.mate.R
import com.renreria.mate.adapter.SignUpViewAdapter

class SignUpView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Runs here rather than in a constructor because the RecyclerView child exists only after
     * inflation; if no view with that id is present, nothing is set up.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        init()
    }

    private fun init() {
        (findViewById<RecyclerView>(R.id.sign_up_view_items_recycler))?.run {
            layoutManager = LinearLayoutManager(context)
            val titles = resources.getStringArray(R.array.sign_up_titles_list)
            val descriptions = resources.getStringArray(R.array.sign_up_descriptions_list)
            adapter = SignUpViewAdapter(context, titles, descriptions)
        }
    }
}
