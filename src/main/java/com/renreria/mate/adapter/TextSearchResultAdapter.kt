/*
 * Shows the notes of the current collection as text search results. setSearchResults narrows the
 * collection to the ids in the server results, keeps the matched text and keywords, and refreshes
 * the list. Each row gets a thumbnail, the server text for that note and its creation date. The
 * list stays empty until a filter is applied, and clear() removes the filter again. Row taps
 * report only the adapter position, and getNote maps that position back to a note.
 */
package com.renreria.mate.adapter

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.perf.FirebasePerformance
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.view.library.ImageLoader
import com.renreria.mate.view.search.TextSearchTextView

class TextSearchResultAdapter(private val context: Context, private val onItemClickListener: OnItemClickListener) : RecyclerView.Adapter<TextSearchResultAdapter.SearchViewHolder>() {
    /**
     * The collection is read once at construction, and every later lookup, filter and count goes
     * through this reference.
     */
    private val databaseManager: DatabaseManager
    private val notesCollection: NotesCollection
    private val layoutInflater: LayoutInflater
    private val previewViewSize: Int
    /**
     * Keyed by the note's Nimbus id, as looked up in onBindViewHolder, with the matched text from
     * the server as the value.
     */
    private var serverResults = emptyMap<String, String>()
    private var keywords = arrayOf<String>()

    init {
        databaseManager = DatabaseManager.getInstance(context)
        notesCollection = databaseManager.currentCollection
        layoutInflater = LayoutInflater.from(context)
        previewViewSize = context.resources.getDimensionPixelSize(R.dimen.text_search_result_thumb_side)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = layoutInflater.inflate(R.layout.text_search_result_list_item, parent, false)
        val viewHolder = SearchViewHolder(view)
        viewHolder.setItemClickListener(onItemClickListener)
        return viewHolder
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        // The position indexes the filtered collection. When no note exists there, binding is
        // skipped.
        val note = notesCollection.getNote(position)
        if (note != null) {
            val rotation = OrientationUtils.getDegrees(note.orientation)
            ImageLoader.Companion.getInstance(context).textSearch(holder.imageView, note.getIdentifier(), note.getTemplateId(), previewViewSize, rotation)
            // The server text for this note's Nimbus id goes to the search text view together with
            // the current keywords.
            holder.mainTextView.setText(serverResults.get(note.getNimbusId()), keywords)
            // Shows the date with the year and no time of day.
            val creationDate = DateUtils.formatDateTime(context, note.getCreationDate(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
            holder.subTextView.text = creationDate
        }
    }

    override fun getItemCount(): Int {
        // Without a filter the list reports zero rows, even when the collection holds notes, so
        // rows appear only after setSearchResults has filtered.
        return if (!notesCollection.getHasFilter()) 0 else notesCollection.notesCount
    }

    fun getNote(position: Int): Note? {
        return notesCollection.getNote(position)
    }

    fun setSearchResults(keywords: Array<String>, serverResults: Map<String, String>) {
        val performanceTrace = FirebasePerformance.startTrace("TextSearchResultAdapter filter notes locally")
        // With an empty result map the old filter, results and keywords stay in place, but the
        // list is still refreshed and the trace still stops.
        if (!serverResults.isEmpty()) {
            notesCollection.filterByIds(serverResults)
            this.serverResults = serverResults
            this.keywords = keywords
        }
        notifyDataSetChanged()
        performanceTrace.stop()
    }

    fun clear() {
        // With no filter applied, there is nothing to clear.
        if (!notesCollection.getHasFilter()) {
            return
        }
        databaseManager.currentCollection.clearFilter(true)
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainTextView: TextSearchTextView
        val subTextView: TextView
        val imageView: ImageView

        fun setItemClickListener(onItemClickListener: OnItemClickListener) {
            // adapterPosition is read at click time, so it reflects the row's current place in the
            // list, or RecyclerView.NO_POSITION while the row is being laid out anew.
            itemView.setOnClickListener { onItemClickListener.onItemClick(adapterPosition) }
        }

        init {
            mainTextView = itemView.findViewById(R.id.firstLine)
            subTextView = itemView.findViewById(R.id.secondLine)
            imageView = itemView.findViewById(R.id.img_file_thumb)
        }
    }
}
