/*
 * Hosts live mode. A LiveModeController drives the LiveModeView, while an enter-live-mode fragment
 * stays on the back stack until the bus reports that live mode has started. On creation the
 * activity shows that fragment, subscribes to LiveModeStatusEvent through an RxBusSubscriber given
 * its lifecycle, then publishes REQUEST_START; a START event pops the fragment. Every exit through
 * finish returns RESULT_OK with a flag saying whether a new page came from preview.
 */
package com.renreria.mate

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.controller.LiveModeController
import com.renreria.mate.event.rxbus.LiveModeStatusEvent
import com.renreria.mate.event.rxbus.RegisterEventCallback
import com.renreria.mate.event.rxbus.RxBusSubscriber
import com.renreria.mate.event.rxbus.SmartpadBus
import com.renreria.mate.fragment.FragmentEnterLiveMode
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.view.LiveModeView
import com.renreria.mate.view.TintableImageView
import com.renreria.mate.viewmodel.ToolsViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

private const val FRAGMENT_ENTER_LIVE_MODE_TAG = "FragmentEnterLiveMode"

class LiveModeActivity : BaseActivity(), LiveModeController.ActivityBridge {

    companion object {
        const val PREF_NEW_NOTE_FROM_PREVIEW = "newNoteFromPreview"
        const val LIVE_MODE_NEW_PAGE = "liveModeNewPage"
    }

    private lateinit var liveModeController: LiveModeController
    private var liveModePreviewNewPage = false
    private lateinit var toolsViewModel: ToolsViewModel
    private val sharedPrefs by lazy { PreferenceManager.getDefaultSharedPreferences(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_mode)
        super.setOrientation()

        val view: LiveModeView = findViewById(R.id.live_mode_container)

        // This must run before the controller is built, because the controller takes
        // toolsViewModel. The observer's use of liveModeController works because LiveData delivers
        // only once the activity is started, which is after onCreate.
        setupToolsViewModel()

        liveModeController = LiveModeController(this, view, this, this, toolsViewModel)

        // This happens only on a fresh start; after recreation the fragment manager restores the
        // fragment and its back stack entry itself.
        if (savedInstanceState == null) supportFragmentManager
                .beginTransaction()
                .replace(R.id.enter_live_mode_container, FragmentEnterLiveMode.newInstance(), FRAGMENT_ENTER_LIVE_MODE_TAG)
                .addToBackStack(FragmentEnterLiveMode.TAG)
                .commit()

        RxBusSubscriber(
                object : RegisterEventCallback {
                    override fun registerEvent(disposable: CompositeDisposable) {
                        subscribeForEvents(disposable)
                    }
                },
                lifecycle
        )

        SmartpadBus.publish(LiveModeStatusEvent.REQUEST_START)
    }

    private fun setupToolsViewModel() {
        toolsViewModel = ViewModelProvider(this).get(ToolsViewModel::class.java)
        toolsViewModel.colorPaletteColorSelected.observe(this, Observer {
            liveModeController.updateColorSelected()
            updateToolbarColorsIcon()
        })
    }

    private fun updateToolbarColorsIcon() {
        // Throws ClassCastException if the button's background is not a GradientDrawable.
        val bgColor = findViewById<TintableImageView>(R.id.edit_note_btn_color).background as GradientDrawable
        bgColor.setColor(Preferences.getDevicePreferences(this).toolColor)
    }

    private fun onLiveModeStatusEvent(event: LiveModeStatusEvent) {
        when (event) {
            LiveModeStatusEvent.START -> supportFragmentManager.popBackStack()

            else -> {
                // Ignore
            }
        }
    }

    private fun subscribeForEvents(compositeDisposable: CompositeDisposable) {
        SmartpadBus.registerEvent(LiveModeStatusEvent::class.java, Consumer { onLiveModeStatusEvent(it) }, compositeDisposable)
    }

    override fun onBackPressed() {
        liveModeController.finishLiveMode()
        // A count of 1 means the enter fragment is still stacked, so the activity closes.
        // Otherwise only live mode is finished and the activity stays open.
        if (supportFragmentManager.backStackEntryCount == 1) finish()
    }

    override fun finish() {
        // The preference is read at finish time and defaults to false, so the result reflects its
        // value at the moment of closing.
        liveModePreviewNewPage = sharedPrefs.getBoolean(PREF_NEW_NOTE_FROM_PREVIEW, false)
        val newPageIntent = Intent()
        newPageIntent.putExtra(LIVE_MODE_NEW_PAGE, liveModePreviewNewPage)
        setResult(Activity.RESULT_OK, newPageIntent)
        overridePendingTransition(0, 0)
        super.finish()
    }

    override fun closeActivity() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // onConfigurationChanged runs only for changes the activity handles itself. Detaching and
        // reattaching the fragment rebuilds its view for the new configuration, and when no
        // fragment has the tag, an empty transaction is committed.
        supportFragmentManager.beginTransaction().apply {
            val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_ENTER_LIVE_MODE_TAG)
            fragment?.let {
                detach(it)
                attach(it)
            }
        }.commit()

        liveModeController.onConfigurationChanged()
    }
}
