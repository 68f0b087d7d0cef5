/*
 * Checks that a provider given to configureTripNotification replaces the basic notification for
 * both providers. While period 2 runs, notification id 77 carries its title, and stopPeriod
 * removes it.
 */
package com.meltaro.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.meltaro.sdk.classes.TripNotificationContainer
import com.meltaro.sdk.classes.TripNotificationContainerProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NotificationTest : SdkTest() {

    @Test
    fun customNotificationShowsInADriveKitTripAndAZendriveDrive() {
        sdk.initialize(app)
        sdk.configureTripNotification(object : TripNotificationContainerProvider {
            override fun get() = TripNotificationContainer(
                NotificationChannel("custom", "Custom", NotificationManager.IMPORTANCE_LOW),
                Notification.Builder(app, "custom").setContentTitle("Custom").build(),
                77
            )
        })
        val notificationManager = shadowOf(app.getSystemService(NotificationManager::class.java))

        // The key is the assertion message, so a failure names the provider it happened with.
        for (sdkKey in listOf("melnebex-key", "zendrive-key")) {
            setup(sdkKey)
            await { sdk.startDriveWithPeriod2(app, "t-1", it) }
            assertEquals(sdkKey, "Custom", notificationManager.getNotification(77)?.extras?.getString("android.title"))
            await { sdk.stopPeriod(app, it) }
            // No notification is left after each round, so the second provider starts with nothing
            // from the first.
            assertEquals(sdkKey, 0, notificationManager.size())
        }
    }
}
