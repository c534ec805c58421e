/*
 * Turns recognition language codes such as "de_DE" into HWRLanguage values that pair the code with
 * a readable, capitalized locale name. It also holds the fixed lists of codes used for text
 * recognition and for semantic ink. Lookups go through getLanguageForKey, which builds each value
 * with buildLanguageForKey on first request and keeps it in a shared cache, so later calls for the
 * same code return the same instance. getWhatsNewLanguages calls the builder directly and names
 * languages in the device locale rather than in their own, and its results are not cached.
 * getDeviceLanguage normalizes the device's Norwegian code to "no_NO" so it matches the codes
 * listed here.
 */
package com.renreria.mate.language

import java.util.Locale

/**
 * The private constructor means instances come only from the companion's builder, so key is always
 * the requested code and displayedName is either a locale name or, when no locale matches, the key
 * itself.
 */
class HWRLanguage private constructor(val key: String, val displayedName: String) {
    companion object {
        private const val WHITESPACE = " "

        /**
         * Keyed by the requested code and never cleared, so a built value is reused by every later
         * getLanguageForKey call for that code.
         */
        private val languageCache = HashMap<String, HWRLanguage>()

        @JvmStatic
        fun getLanguagesForKeys(keys: Array<String>): List<HWRLanguage> {
            val languages = ArrayList<HWRLanguage>()
            for (key in keys) {
                languages.add(getLanguageForKey(key))
            }
            return languages
        }

        @JvmStatic
        fun getLanguageForKey(key: String): HWRLanguage {
            // A new value is built only on a cache miss, and also stores it before it is returned.
            return languageCache[key]?: buildLanguageForKey(key).also {
                languageCache[key] = it
            }
        }

        /**
         * With useSystemLocale false the language is named in itself, e.g. de_DE gives "Deutsch
         * (Deutschland)"; with true it is named in the current default locale, as the What's New
         * list does.
         */
        private fun buildLanguageForKey(key: String, useSystemLocale: Boolean = false): HWRLanguage {
            // Some codes map to explicit locale tags; the rest are looked up among the available locales.
            val locale: Locale? = when (key) {
                // These three codes resolve through fixed language tags instead of the scan below;
                // for example no_NO is named through nb-NO, the same locale getDeviceLanguage maps
                // back to no_NO.
                CHINESE_TRADITIONAL_CODE -> {
                    Locale.forLanguageTag("zh-Hant")
                }
                CHINESE_SIMPLIFIED_CODE -> {
                    Locale.forLanguageTag("zh-Hans")
                }
                NORWEGIAN_CODE -> {
                    Locale.forLanguageTag("nb-NO")
                }
                else -> {
                    var foundLocale: Locale? = null
                    // Matches Locale.toString exactly, so "en_US" needs language plus country,
                    // "ar" matches only the bare language locale, and a code absent from the
                    // platform list leaves locale null.
                    for (loc in Locale.getAvailableLocales()) {
                        if (loc.toString() == key) {
                            foundLocale = loc
                            break
                        }
                    }
                    foundLocale
                }
            }

            var displayedName: String

            if (locale != null) {
                displayedName = locale.getDisplayName(if (useSystemLocale) Locale.getDefault() else locale)

                // Capitalize the string.
                displayedName = displayedName.split(WHITESPACE).joinToString(WHITESPACE) { word ->
                    word.capitalize()
                }
            } else {
                // Unknown codes fall back to showing the raw key.
                displayedName = key
            }

            return HWRLanguage(key, displayedName)
        }

        @JvmStatic
        fun isSelectedLanguageSupported(selectedLanguage: String?): Boolean {
            // Linear scan over the ordered array; a null argument never equals a code, so it
            // returns false.
            for (language in TEXT_RECOGNITION_LANGUAGES) {
                if (language == selectedLanguage) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun isLanguageSupportsSemanticInk(languageCode: String): Boolean {
            // Only codes in SEMANTIC_LANGUAGES qualify; for example zh_TW is accepted for text
            // recognition but returns false here.
            return SEMANTIC_LANGUAGES.contains(languageCode)
        }

        /**
         * Returns the device language code in the following format "[language]_[country]"
         * e.g. en_US, da_DK...
         */
        @JvmStatic
        fun getDeviceLanguage(): String {
            // Locale.toString gives language_country, e.g. "da_DK", or just the language when no
            // country is set.
            val deviceLanguageCode =  Locale.getDefault().toString()
            // We would like to use "no_NO" as a language code everywhere in the code,
            // so we need to take care of converting this code for "nb_NO".
            return if (deviceLanguageCode == "nb_NO") NORWEGIAN_CODE else deviceLanguageCode
        }

        @JvmStatic
        fun getWhatsNewLanguages(): List<String> {
            // Each code is rebuilt on every call, bypassing the cache so the names follow the
            // current default locale.
            val releasesWhatsNew = arrayOf(VIETNAMESE_CODE, TURKISH_CODE)
            return List(releasesWhatsNew.size) { i ->
                buildLanguageForKey(releasesWhatsNew[i], useSystemLocale = true).displayedName
            }
        }

        private const val ENGLISH_CODE: String = "en_US"
        private const val ITALIAN_CODE: String = "it_IT"
        private const val FRENCH_CODE: String = "fr_FR"
        private const val GERMAN_CODE: String = "de_DE"
        private const val PORTUGUESE_CODE: String = "pt_PT"
        private const val PORTUGUESE_BR_CODE: String = "pt_BR"
        private const val SPANISH_CODE: String = "es_ES"
        private const val RUSSIAN_CODE: String = "ru_RU"
        private const val DUTCH_CODE: String = "nl_NL"
        private const val JAPANESE_CODE: String = "ja_JP"
        private const val POLISH_CODE: String = "pl_PL"
        private const val CHINESE_SIMPLIFIED_CODE: String = "zh_CN"
        private const val NORWEGIAN_CODE: String = "no_NO"

        private const val CHINESE_TRADITIONAL_CODE: String = "zh_TW"
        private const val DANISH_CODE: String = "da_DK"
        private const val FINNISH_CODE: String = "fi_FI"
        private const val SWEDISH_CODE: String = "sv_SE"
        private const val KOREAN_CODE: String = "ko_KR"
        private const val TURKISH_CODE: String = "tr_TR"
        private const val ARABIC_CODE: String = "ar"
        private const val BULGARIAN_CODE: String = "bg_BG"
        private const val VIETNAMESE_CODE: String = "vi_VN"

        /**
         * Public alias for the English code so callers outside the class can default to it.
         */
        const val DEFAULT_LANGUAGE: String = ENGLISH_CODE

        // A set of languages that are supported to run Semantic Ink.
        private val SEMANTIC_LANGUAGES: Set<String> = setOf(
                ENGLISH_CODE,
                ITALIAN_CODE,
                FRENCH_CODE,
                GERMAN_CODE,
                PORTUGUESE_CODE,
                PORTUGUESE_BR_CODE,
                SPANISH_CODE,
                RUSSIAN_CODE,
                DUTCH_CODE,
                JAPANESE_CODE,
                POLISH_CODE,
                CHINESE_SIMPLIFIED_CODE,
                NORWEGIAN_CODE
        )

        // Ordered collection of all supported languages.
        val TEXT_RECOGNITION_LANGUAGES: Array<String> = arrayOf(
                ENGLISH_CODE,
                CHINESE_SIMPLIFIED_CODE,
                CHINESE_TRADITIONAL_CODE,
                GERMAN_CODE,
                JAPANESE_CODE,
                ARABIC_CODE,
                BULGARIAN_CODE,
                DANISH_CODE,
                DUTCH_CODE,
                FINNISH_CODE,
                FRENCH_CODE,
                ITALIAN_CODE,
                KOREAN_CODE,
                NORWEGIAN_CODE,
                POLISH_CODE,
                PORTUGUESE_BR_CODE,
                PORTUGUESE_CODE,
                RUSSIAN_CODE,
                SPANISH_CODE,
                SWEDISH_CODE,
                VIETNAMESE_CODE,
                TURKISH_CODE
        )
    }

    /**
     * Shows both fields, e.g. {key: de_DE, displayedName: Deutsch (Deutschland)}.
     */
    override fun toString(): String {
        return "{key: $key, displayedName: $displayedName}"
    }
}
