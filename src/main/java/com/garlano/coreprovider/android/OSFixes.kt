/*
 * Builds a "language_country" string from a Locale, replacing the legacy language codes iw, in and
 * ji with he, id and yi.
 */
package com.garlano.coreprovider.android

import java.util.Locale

class OSFixes {
    companion object {

        private const val HEBREW_LANGUAGE = "he"
        private const val HEBREW_LEGACY_LANGUAGE = "iw"
        private const val INDONESIAN_LANGUAGE = "id"
        private const val INDONESIAN_LEGACY_LANGUAGE = "in"
        private const val YIDDISH_LANGUAGE = "yi"
        private const val YIDDISH_LEGACY_LANGUAGE = "ji"

        @JvmStatic
        fun localeToSimplifiedString(locale: Locale): String {
            // Only the language is remapped and the country is appended as is: Locale("iw", "IL")
            // gives "he_IL", and a locale with no country gives "en_".
            return when (locale.language) {
                HEBREW_LEGACY_LANGUAGE -> HEBREW_LANGUAGE
                INDONESIAN_LEGACY_LANGUAGE -> INDONESIAN_LANGUAGE
                YIDDISH_LEGACY_LANGUAGE -> YIDDISH_LANGUAGE
                else -> locale.language
            } + "_" + locale.country
        }

    }
}
