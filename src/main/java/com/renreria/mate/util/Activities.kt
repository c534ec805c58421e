/*
 * Lists app screens as AddressableActivity singletons, each identified by a fully qualified
 * class-name string, so intents can be built without a compile-time reference to the class.
 */
package com.renreria.mate.util

object Activities {
    object Onboarding : AddressableActivity {
        override val className: String = "com.renreria.mate.onboarding.OnboardingActivity"
    }

    object PairDevice : AddressableActivity {
        override val className: String = "com.renreria.mate.pairing.PairDeviceActivity"
    }

    object Library : AddressableActivity {
        override val className: String = "com.renreria.mate.LibraryActivity"
    }

    object Settings : AddressableActivity {
        override val className: String = "com.renreria.mate.settings.SettingsActivity"
    }

    object TemplateManager : AddressableActivity {
        override val className: String = "com.renreria.mate.templates.TemplateActivity"
    }

    object LiveMode : AddressableActivity {
        override val className: String = "com.renreria.mate.LiveModeActivity"
    }

    object ConnectivityPreconditions : AddressableActivity {

        /**
         * Key and value strings for an intent extra that names a navigation target; the values
         * match the sibling objects Library, Settings and LiveMode, plus a return option.
         */
        const val EXTRA_NAVIGATE_TO_ACTIVITY = "extraNavigateTo"
        const val TARGET_ACTIVITY_LIBRARY = "Library"
        const val TARGET_ACTIVITY_SETTINGS = "Settings"
        const val TARGET_ACTIVITY_LIVE_MODE = "LiveMode"
        const val TARGET_RETURN_BACK = "returnBack"

        override val className: String = "com.renreria.mate.pairing.ConnectivityPreconditionsActivity"
    }


}
