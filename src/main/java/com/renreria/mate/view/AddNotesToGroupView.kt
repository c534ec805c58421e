/*
 * Holds a notes list, a toolbar and a progress overlay in a relative layout. Child views are
 * looked up once inflation finishes, so the list and the progress methods work only after
 * onFinishInflate has run.
 */
package com.renreria.mate.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar

import com.renreria.mate.R

class AddNotesToGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): RelativeLayout(context, attrs, defStyleAttr) {
    private var toolbar: Toolbar? = null
    lateinit var libraryRecyclerView: LibraryRecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressTint: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        toolbar = findViewById(R.id.toolbar_transparent)
        // Attaches the split toolbar content directly as children of the toolbar found just above.
        LayoutInflater.from(context).inflate(R.layout.toolbar_layout_split, toolbar, true)
        libraryRecyclerView = findViewById(R.id.notesRecyclerView)
        progressBar = findViewById(R.id.progressBar)
        progressTint = findViewById(R.id.progress_tint)
    }

    /**
     * Both buttons share one listener, so the caller tells them apart by view id.
     */
    fun delegateClickHandling(listener: OnClickListener){
        findViewById<View>(R.id.btn_close).setOnClickListener(listener)
        findViewById<View>(R.id.btn_overflow).setOnClickListener(listener)
    }

    /**
     * The progress bar and its tint are always shown or hidden together, and GONE also removes
     * them from layout.
     */
    fun showProgressBar() {
        progressBar.visibility = View.VISIBLE
        progressTint.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        progressBar.visibility = View.GONE
        progressTint.visibility = View.GONE
    }
}
