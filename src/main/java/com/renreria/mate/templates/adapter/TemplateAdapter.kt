/*
 * Shows templates in a RecyclerView as a flat list of header rows and template rows, and handles
 * taps according to the selection mode held in state. setTemplates wraps each Template in an
 * ItemTemplate and inserts the Basic and Custom headers; onCreateViewHolder and onBindViewHolder
 * then pick the holder by the entry type's ordinal. In DEFAULT mode a tap marks the app's default
 * template, in MULTI_SELECT mode it toggles membership in the shared selectedTemplates LiveData,
 * and in CHANGE_TEMPLATE mode it sets currentTemplateId. Binding restores these marks from the
 * stored ids, positions and list, and recycled template rows have every mark cleared before reuse.
 */
package com.renreria.mate.templates.adapter

import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.renreria.mate.preferences.AppPreferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.templates.R
import com.renreria.mate.templates.model.Header
import com.renreria.mate.templates.model.ItemTemplate
import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.view.TemplateHeaderView
import com.renreria.mate.templates.view.TemplateItemView
import com.renreria.mate.templates.viewmodel.TemplateViewModel
import java.io.File
import java.security.InvalidParameterException
import kotlin.properties.Delegates
import kotlinx.android.extensions.LayoutContainer

/**
 * Assigns the current value back to itself so observers are told about a collection that was
 * changed in place, which mutating the list alone never does. Like any LiveData setValue, it must
 * run on the main thread.
 */
fun <T : Collection<*>?> MutableLiveData<T>.notifyObservers() {
    this.value = this.value
}

/**
 * selectedTemplates is shared with the caller and mutated in place by multi-select taps and
 * clearSelection; currentTemplateId seeds the mark shown in CHANGE_TEMPLATE mode.
 */
class TemplateAdapter(
    private val context: Context,
    private val appPreferences: AppPreferences,
    private val selectedTemplates: MutableLiveData<MutableList<Template>>,
    currentTemplateId: String?
) : RecyclerView.Adapter<TemplateAdapter.BaseViewHolder<*>>() {

    private val picasso = Picasso.get()
    /**
     * Flat display list of header entries and template entries in adapter-position order, rebuilt
     * only by setTemplates.
     */
    private val templates = mutableListOf<ItemTemplate>()
    private val firebaseAnalyticsUtils: FirebaseAnalyticsUtils by lazy { FirebaseAnalyticsUtils.getInstance(context) }
    /**
     * Set to whether any custom template exists each time the list is rebuilt from at least one
     * template; an empty list returns early and leaves it unchanged.
     */
    private val _customTemplatesObservable = MutableLiveData<Boolean>()
    val customTemplatesObservable: LiveData<Boolean> = _customTemplatesObservable

    /**
     * Read at tap time and bind time only; assigning it does not rebind visible rows by itself.
     */
    var state: TemplateViewModel.SelectionState = TemplateViewModel.SelectionState.DEFAULT
    /**
     * Starts from the stored preference and writes every new value straight back to
     * appPreferences.defaultTemplate.
     */
    var defaultTemplateId by Delegates.observable(appPreferences.defaultTemplate) { _, _, new ->
        appPreferences.defaultTemplate = new
    }
    /**
     * Only a CHANGE_TEMPLATE tap changes this from inside the adapter; outside code can read it
     * but not assign it.
     */
    var currentTemplateId = currentTemplateId
        private set

    /**
     * Adapter positions of the rows last marked default and current, which taps use to rebind the
     * previously marked row. Both start at 0, the first row, until a bind or a tap records a real
     * position.
     */
    private var defaultTemplatePosition = 0
    private var currentTemplatePosition = 0

    abstract inner class BaseViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView), LayoutContainer {
        abstract fun bind(item: T)
    }

    /**
     * viewType is the ordinal returned by getItemViewType, so the two branches match the entry
     * types used in the list, and any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            ItemTemplate.Type.HEADER.ordinal -> HeaderViewHolder(TemplateHeaderView(parent.context))
            ItemTemplate.Type.ITEM.ordinal -> TemplateViewHolder(TemplateItemView(parent.context))
            else -> throw InvalidParameterException("Unknown ItemTemplate.Type.")
        }
    }

    /**
     * The casts rely on getItemViewType having sent this position to the matching holder type. The
     * !! relies on an entry of that type carrying its header or its template.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        templates[position].let {
            when (it.type) {
                ItemTemplate.Type.HEADER -> {
                    holder as HeaderViewHolder
                    holder.bind(it.header!!)
                }
                ItemTemplate.Type.ITEM -> {
                    holder as TemplateViewHolder
                    holder.bind(it.template!!)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int = templates[position].type.ordinal

    override fun getItemCount(): Int = templates.size

    /**
     * Clears the default, multi and current marks and re-enables selection, so a reused row does
     * not show the previous template's state; bind then turns on only the marks that apply.
     */
    override fun onViewRecycled(holder: BaseViewHolder<*>) {
        super.onViewRecycled(holder)
        if (holder.containerView is TemplateItemView) {
            clearViewStates(holder.containerView as TemplateItemView)
        }
    }

    /**
     * Replaces the whole list and redraws every row, so the stored default and current positions
     * may point at different rows until those rows are bound again.
     */
    fun setTemplates(templateList: List<Template>) {
        templates.clear()
        templates.addAll(addTitlesToTemplates(templateList.filterNotNull()))
        notifyDataSetChanged()
    }

    /**
     * Bounds-checked so callers can pass any position, such as a neighbour of the first or last
     * row, and get false instead of an exception.
     */
    fun isHeader(position: Int): Boolean {
        return if (position < 0 || position >= templates.size) {
            false
        } else {
            ItemTemplate.Type.HEADER.ordinal == getItemViewType(position)
        }
    }

    /**
     * Returns false when the LiveData has no value yet, as well as when no selected template has
     * the default id.
     */
    fun isDefaultSelected(): Boolean {
        val templateIds = selectedTemplates.value?.map { template -> template.id }
        return templateIds?.contains(defaultTemplateId) ?: false
    }

    /**
     * Empties the shared list in place and notifies observers; with refresh, it also rebinds every
     * row so visible multi-select marks disappear.
     */
    fun clearSelection(refresh: Boolean = false) {
        selectedTemplates.value?.clear()
        selectedTemplates.notifyObservers()
        if (refresh) {
            notifyDataSetChanged()
        }
    }

    /**
     * Resets every mark that bind can set, so restoreViewStates only ever needs to turn marks on.
     */
    private fun clearViewStates(view: TemplateItemView) {
        view.deselectDefault()
        view.deselectMulti()
        view.deselectCurrent()
        view.enableSelection()
    }

    /**
     * The Basic header always goes to index 0 and the Custom header to index 3. With templates T1,
     * T2, T3 the result is [Basic, T1, T2, Custom, T3]. Index 3 exists only when at least two
     * templates were passed, and the Custom header lands after the first two templates whatever
     * their types.
     */
    private fun addTitlesToTemplates(templates: List<Template>): List<ItemTemplate> {
        if (templates.isEmpty()) {
            return emptyList()
        }

        // True as soon as one template has type CUSTOM; it also decides whether the Custom header
        // shows its empty view.
        val isCustomTemplateAvailable = templates.map { it.type == Template.Type.CUSTOM }.any { it }
        val resultList = templates.map { ItemTemplate(it, type = ItemTemplate.Type.ITEM) }.toMutableList()

        /** Add Basic Templates title */
        resultList.add(BASIC_TEMPLATE_TITLE_INDEX, ItemTemplate(header = Header(Header.Type.BASIC, true)))

        /** Add My Custom Templates title */
        resultList.add(CUSTOM_TEMPLATE_TITLE_INDEX, ItemTemplate(header = Header(Header.Type.CUSTOM, isCustomTemplateAvailable)))

        // Posted from here, so observers receive it during setTemplates, before
        // notifyDataSetChanged runs.
        _customTemplatesObservable.value = isCustomTemplateAvailable

        return resultList
    }

    private companion object {
        private const val BASIC_TEMPLATE_TITLE_INDEX = 0
        private const val CUSTOM_TEMPLATE_TITLE_INDEX = 3
        private const val FILE_URI_BASE = "file://"
    }

    inner class TemplateViewHolder(override val containerView: View) :
        BaseViewHolder<Template>(containerView) {

        private val templateItemView by lazy { containerView as TemplateItemView }
        /**
         * Dispatches on the adapter's state at tap time, not at bind time; any other state ignores
         * the tap.
         */
        private val templateClickListener: (Template, TemplateItemView) -> Unit = { template: Template, view: TemplateItemView ->
            when (state) {
                TemplateViewModel.SelectionState.DEFAULT -> defaultSelect(template, view)
                TemplateViewModel.SelectionState.MULTI_SELECT -> multiSelect(template, view)
                TemplateViewModel.SelectionState.CHANGE_TEMPLATE -> templateSelect(template, view)
                else -> { /** no op **/
                }
            }
        }

        /**
         * The click listener is reset on every bind, so a recycled view reports taps for the
         * template it now shows. The two built-in ids get localized names from resources, and
         * every other template shows its stored name.
         */
        override fun bind(item: Template) {
            // Setup views
            templateItemView
                .findViewById<View>(R.id.templateView)
                .setOnClickListener { templateClickListener(item, templateItemView) }
            templateItemView
                .findViewById<TextView>(R.id.templateTitle)
                .text = when (item.id) {
                    "__blank__" -> {
                        templateItemView.context.getString(R.string.blank_template_name)
                    }
                    "__lined__" -> {
                        templateItemView.context.getString(R.string.lined_template_name)
                    }
                    else -> item.name
                }

            loadImage(item)
            restoreViewStates(item, templateItemView)
        }

        /**
         * Each block only turns marks on, because clearing happened when the view was recycled.
         * Binding also records this row's adapter position as the default or current position, so
         * a later tap on another row knows which row to rebind.
         */
        private fun restoreViewStates(template: Template, view: TemplateItemView) {
            // restore default view states
            if (TemplateViewModel.SelectionState.CHANGE_TEMPLATE != state) {
                if (defaultTemplateId == template.id) {
                    view.selectDefault()
                    defaultTemplatePosition = adapterPosition
                }
            }

            // restore change current template view states
            if (TemplateViewModel.SelectionState.CHANGE_TEMPLATE == state) {
                if (currentTemplateId == template.id) {
                    view.selectCurrent()
                    currentTemplatePosition = adapterPosition
                }
            }

            // restore multi select view states
            if (TemplateViewModel.SelectionState.MULTI_SELECT == state) {
                if (selectedTemplates.value?.contains(template) == true) {
                    view.selectMulti()
                }
            }

            // restore enable/disable view states
            if (TemplateViewModel.SelectionState.MULTI_SELECT == state &&
                Template.Type.BASIC == template.type
            ) {
                // Basic templates are shown as not selectable in multi-select mode, matching the
                // early return in multiSelect.
                view.disableSelection()
            }
        }

        /**
         * The thumbnail is loaded from the local file at thumbPath and fitted to the image view's
         * size.
         */
        private fun loadImage(template: Template) {
            val file = File(template.thumbPath)

            picasso
                .load(file)
                .fit()
                .into(templateItemView.findViewById<ImageView>(R.id.templateImage))
        }

        /**
         * Returns early when this row is already the default or the view reports itself selected,
         * so repeated taps neither rebind rows nor send another analytics event. Otherwise the old
         * default row is rebound, the id is saved to preferences through the observable delegate,
         * and this row is marked.
         */
        fun defaultSelect(template: Template, view: TemplateItemView) {
            if (defaultTemplateId == template.id || view.isSelected) {
                return
            }
            if (adapterPosition != defaultTemplatePosition) {
                notifyItemChanged(defaultTemplatePosition)
            }
            defaultTemplateId = template.id
            defaultTemplatePosition = adapterPosition
            view.selectDefault()

            makeFirebaseAnalyticsEvent(template)
        }

        /**
         * Toggles on the view's own multi-selected flag and mirrors the change in the shared list;
         * the final notify is what lets observers see the in-place add or remove.
         */
        fun multiSelect(template: Template, view: TemplateItemView) {
            // Basic templates are not selectable in multi select mode
            if (Template.Type.BASIC == template.type) {
                return
            }
            if (view.isMultiSelected) {
                view.deselectMulti()
                selectedTemplates.value?.remove(template)
            } else {
                view.selectMulti()
                selectedTemplates.value?.add(template)
            }
            selectedTemplates.notifyObservers()
        }

        /**
         * Mirrors defaultSelect but updates currentTemplateId and currentTemplatePosition, and the
         * choice is kept only in this adapter, not in preferences.
         */
        fun templateSelect(template: Template, view: TemplateItemView) {
            if (currentTemplateId == template.id || view.isSelected) {
                return
            }
            if (adapterPosition != currentTemplatePosition) {
                notifyItemChanged(currentTemplatePosition)
            }
            currentTemplateId = template.id
            currentTemplatePosition = adapterPosition
            view.selectCurrent()

            makeFirebaseAnalyticsEvent(template)
        }

        /**
         * Logs the same event name with a label for blank, lined or any other id; every id other
         * than the two built-ins is labelled custom.
         */
        private fun makeFirebaseAnalyticsEvent(template: Template) {
            when (template.id) {
                "__blank__" -> {
                    firebaseAnalyticsUtils.makeDefaultTemplateAnalyticsEvent(
                        "Templates Manager",
                        "templateTypeBlank"
                    )
                }
                "__lined__" -> {
                    firebaseAnalyticsUtils.makeDefaultTemplateAnalyticsEvent(
                        "Templates Manager",
                        "templateTypeLined"
                    )
                }
                else -> {
                    firebaseAnalyticsUtils.makeDefaultTemplateAnalyticsEvent(
                        "Templates Manager",
                        "templateTypeCustom"
                    )
                }
            }
        }
    }

    inner class HeaderViewHolder(override val containerView: View) :
        BaseViewHolder<Header>(containerView) {

        private val templateHeaderView by lazy { containerView as TemplateHeaderView }

        /**
         * Every header shows its type's title. Only the Custom header can show the empty view, and
         * only when no custom template exists.
         */
        override fun bind(item: Header) {
            val type = item.type
            templateHeaderView.findViewById<TextView>(R.id.templateHeader).text = containerView.context.getString(type.titleResId)

            when (type) {
                Header.Type.CUSTOM -> {
                    if (item.hasChildren) {
                        templateHeaderView.hideEmptyTemplatesView()
                    } else {
                        templateHeaderView.showEmptyTemplatesView()
                    }
                }
                else -> templateHeaderView.hideEmptyTemplatesView()
            }
        }
    }
}
