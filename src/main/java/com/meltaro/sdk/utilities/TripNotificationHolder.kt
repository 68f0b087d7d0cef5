/*
 * Stores the app's trip notification provider for the whole process; @Volatile makes a provider
 * set on one thread visible to the others.
 */
package com.meltaro.sdk.utilities

import com.meltaro.sdk.classes.TripNotificationContainer
import com.meltaro.sdk.classes.TripNotificationContainerProvider

/**
 * Keeps the provider given to configureTripNotification for the process.
 */
internal object TripNotificationHolder {
    @Volatile
    private var notificationProvider: TripNotificationContainerProvider? = null

    fun setNotificationProvider(provider: TripNotificationContainerProvider) {
        notificationProvider = provider
    }

    /**
     * Null until a provider is set; after that, the provider builds a container on every call.
     */
    fun getCustomNotificationContainer(): TripNotificationContainer? = notificationProvider?.get()
}
