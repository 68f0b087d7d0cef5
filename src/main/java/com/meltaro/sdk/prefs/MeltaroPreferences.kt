/*
 * Keeps the setup notification in one process-wide holder: store writes it, and readers take it
 * from MeltaroPreferencesImpl.getInstance().
 */
package com.meltaro.sdk.prefs

import com.meltaro.sdk.classes.MeltaroTripNotification

/**
 * Keeps the trip notification given to setup, for the notification providers to read.
 */
internal class MeltaroPreferences {
    fun store(notification: MeltaroTripNotification) {
        MeltaroPreferencesImpl.getInstance().notification = notification
    }
}

internal class MeltaroPreferencesImpl private constructor() {
    @Volatile
    lateinit var notification: MeltaroTripNotification

    companion object {
        private val instance = MeltaroPreferencesImpl()

        fun getInstance(): MeltaroPreferencesImpl = instance
    }
}
