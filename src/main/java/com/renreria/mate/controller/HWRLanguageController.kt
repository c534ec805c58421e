/*
 * Shows the handwriting-recognition language choices in an HWRExportLanguageListView and tracks
 * the chosen language key. Call setup() first to read the bundle options and initial key, then
 * requestLanguage() to bind the adapter and click listener. A tap updates the highlighted row,
 * logs analytics events and reports the key to the listener. Outside the variant flagged by
 * Utils.isBravetecVariant(), the key may also be saved to preferences and to every note in the
 * database, depending on persistSelection. The retry machinery inherited from HWRRequestController
 * does no work here, because request is empty.
 */
package com.renreria.mate.controller

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.renreria.mate.R
import com.renreria.mate.language.HWRLanguage
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.util.Utils
import com.renreria.mate.view.search.HWRExportLanguageListView

class HWRLanguageController(private val listener: Listener, languageListView: HWRExportLanguageListView): HWRRequestController(),
        AdapterView.OnItemClickListener {

    // region Fields
    private var languageListView: HWRExportLanguageListView = languageListView

    /**
     * Lazy, so the first read fixes the context to whichever view is current at that moment; the
     * selectedLanguage initializer below reads it during construction, so it always comes from the
     * view passed to the constructor.
     */
    override val context by lazy { this.languageListView.context }
    override val request: Runnable = Runnable {
        // Nothing to do, already loaded languages. There are no requests here.
    }

    /**
     * Stays false until setup() runs, so taps before setup() only notify the listener and are not
     * saved.
     */
    private var persistSelection = false
    private val preferences by lazy { Preferences.getInkspaceAccountPreferences(context) }
    private val firebaseAnalyticsUtils by lazy { FirebaseAnalyticsUtils.getInstance(context) }
    /**
     * Fills a new array element by element from TEXT_RECOGNITION_LANGUAGES, so the adapter always
     * receives a non-null array and never uses its own fallback.
     */
    private val languages = Array<String>(HWRLanguage.TEXT_RECOGNITION_LANGUAGES.size) {
        HWRLanguage.TEXT_RECOGNITION_LANGUAGES[it]
    }
    private val adapter by lazy { HWRLanguageAdapter(languages) }
    /**
     * With a null key, getExportLanguage reads the stored cloud HWR language, so the list starts
     * on the saved preference.
     */
    private var selectedLanguage: String = getExportLanguage(null).key
    // endregion

    fun setup(options: Bundle?) {
        persistSelection = true
        var savedLanguage: String? = null
        if(options != null) {
            // With a bundle, saving happens only when "persistLanguageSelection" is false or
            // absent; with no bundle it stays true.
            persistSelection = !options.getBoolean("persistLanguageSelection", false)
            savedLanguage = options.getString("selectedLanguage")
        }
        // A missing "selectedLanguage" entry falls back to the stored preference, as at
        // construction.
        selectedLanguage = getExportLanguage(savedLanguage).key
        setShowDialogOnError(true)
    }

    fun requestLanguage() {
        // Matches by key; if the key is not in the list, the previous highlighted position is
        // kept.
        adapter.setSelectedPosition(selectedLanguage)
        languageListView.apply {
            hideProgressIndicator()
            setLanguageAdapter(adapter)
            setListOnItemClickListener(this@HWRLanguageController)
        }
        // Sets the base class retry counter back to zero.
        setRequestHandled()
    }

    fun setLanguageListView(languageView: HWRExportLanguageListView) {
        languageListView = languageView
    }

    /**
     * Called by the base class once its retries run out; this class never posts a request, so that
     * path does not start here.
     */
    override fun onRepeatableError() {
        listener.onConnectionError()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val mbPrivatePilot = Utils.isBravetecVariant()
        // Disable selection of default en_US language
        if (mbPrivatePilot && position == adapter.defaultLangPostition) return

        // The new position must be stored and the list redrawn before the key is read, so the
        // highlighted row matches the reported key.
        adapter.setSelectedPosition(position)
        adapter.notifyDataSetChanged()
        selectedLanguage = adapter.getItem(position).key
        firebaseAnalyticsUtils.makeScreenChangeAnalyticsEvent("ExportLanguage")
        firebaseAnalyticsUtils.makeChangeExportLanguageAnalyticsEvent("ExportLanguage", selectedLanguage)
        if (mbPrivatePilot) {
            // In the Bravetec variant we dont persist this selected value
            listener.onExportLanguageSelected(selectedLanguage)
        } else {
            // The preference and the database are written before the listener runs, so the
            // listener already sees the saved value.
            if(persistSelection) {
                preferences.cloudHWRLanguage = selectedLanguage
                // Update all note entries in DB with newly selected default language
                DatabaseManager.getInstance(context).updateNoteDefaultLanguage(selectedLanguage)
            }
            listener.onLanguageSelected(selectedLanguage)
        }
    }

    inner class HWRLanguageAdapter(baseLanguages: Array<String>?): BaseAdapter() {

        private val languages: List<HWRLanguage>
        private var selectedPosition: Int = -1
        val defaultLangPostition: Int

        /**
         * Finds the index of "en_US", or -1 when it is absent; with keys [de_DE, en_GB, en_US] the
         * result is 2.
         */
        init {
            languages = HWRLanguage.getLanguagesForKeys(baseLanguages ?: HWRLanguage.TEXT_RECOGNITION_LANGUAGES)
            var i = 0
            var pos = -1
            for (l in languages) {
                if (l.key == "en_US") {
                    pos = i
                    break
                }
                i++
            }
            defaultLangPostition = pos
        }

        override fun getCount(): Int = languages.size
        override fun getItem(position: Int): HWRLanguage = languages[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Reuses convertView when one is given and finds its TextView through the tag keyed by
         * R.id.settings_list_item_text, so findViewById for the text runs only when a row is first
         * inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val language = getItem(position)
            var view: View
            val holder: TextView

            if (convertView == null) {
                val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.list_item_settings, parent, false)
                holder = view.findViewById(R.id.settings_list_item_text)
                view.setTag(R.id.settings_list_item_text, holder)
            } else {
                view = convertView
                holder = view.getTag(R.id.settings_list_item_text) as TextView
            }
            holder.text = language.displayedName

            val mbPrivatePilot = Utils.isBravetecVariant()
            // In the Bravetec variant English US is always shown as selected, next to the chosen language
            val isSelected = if (mbPrivatePilot) (selectedPosition == position || defaultLangPostition == position) else selectedPosition == position

            val check = view.findViewById<ImageView>(R.id.settings_list_item_check)
            // The check mark is hidden in Bravetec, where only the activated state marks selected
            // rows.
            check.visibility = if (mbPrivatePilot) View.INVISIBLE else View.VISIBLE

            // Set on every bind, so a recycled row never keeps the selected state of the language
            // it showed before.
            view.isActivated = isSelected
            return view
        }

        fun setSelectedPosition(position: Int) {
            selectedPosition = position
        }

        /**
         * Linear search by key; when no key matches, selectedPosition stays unchanged, so it can
         * remain -1 and no row is highlighted.
         */
        fun setSelectedPosition(lang: String) {
            for (i in 0 until languages.size) {
                if (languages[i].key == lang) {
                    selectedPosition = i
                    break
                }
            }
        }
    }

    interface Listener {
        fun onConnectionError()
        fun onExportLanguageSelected(languageKey: String)
        fun onLanguageSelected(languageKey: String)
    }
}
