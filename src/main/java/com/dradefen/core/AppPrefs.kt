/*
 * Persists the current audiobook as a nullable string preference, which Navigator reads as an
 * album id.
 */
package com.dradefen.core

import com.chibatching.kotpref.KotprefModel

object AppPrefs : KotprefModel() {
    var currentAudiobook by nullableStringPref()
}
