/*
 * Maps each settings page to the Fragment class that shows it and the tag under which it is
 * registered. ACCESSORIES and OTHER_APPS share FragmentSettingsCommon and differ only by tag.
 * Their tags match the constants in that class's companion.
 */
package com.renreria.mate.settings.utils

import androidx.fragment.app.Fragment
import com.renreria.mate.onboarding.screens.TermsAndConditionsFragment
import com.renreria.mate.settings.fragments.FragmentGoogleAnalytics
import com.renreria.mate.settings.fragments.FragmentSettingOrientation
import com.renreria.mate.settings.fragments.FragmentSettingsAbout
import com.renreria.mate.settings.fragments.FragmentSettingsCommon
import com.renreria.mate.settings.fragments.FragmentSettingsDiscovery
import com.renreria.mate.settings.fragments.FragmentSettingsExportLanguage
import com.renreria.mate.settings.fragments.FragmentSettingsInkspace

/**
 * clazz names the Fragment class for the page and tag is its lookup key. Every entry has a
 * distinct tag, so each page has its own key even when two entries share a class.
 */
enum class FragmentSettingsType(val clazz: Class<out Fragment>, val tag: String) {
    ABOUT(FragmentSettingsAbout::class.java,"fragment_SettingsAbout"),
    /**
     * Shares its class with OTHER_APPS; which page appears depends on the type argument given to
     * the fragment, not on this entry.
     */
    ACCESSORIES(FragmentSettingsCommon::class.java,"fragment_SettingsAccessories"),
    DEVICE(FragmentSettingsDiscovery::class.java,"fragments_SettingsDiscovery"),
    DEVICE_ORIENTATION(FragmentSettingOrientation::class.java, "FragmentSettingOrientation"),
    EXPORT_LANGUAGE(FragmentSettingsExportLanguage::class.java,"fragment_SettingsExportLanguage"),
    GOOGLE_ANALYTICS(FragmentGoogleAnalytics::class.java,"fragment_SettingsGoogleAnalytics"),
    INKSPACE(FragmentSettingsInkspace::class.java,"fragment_SettingsInkspace"),
    OTHER_APPS(FragmentSettingsCommon::class.java,"fragment_SettingsOtherApps"),
    TERMS_OF_USE(TermsAndConditionsFragment::class.java,"TermsAndConditionsFragment")
}
