/*
 * Supplies the tracking library with the notifications it shows while a drive may be under way or
 * surely is, and none while it waits for a drive to start. Both drive states go through one
 * helper. That helper uses a custom container from TripNotificationHolder when one is set.
 * Otherwise it registers a low-importance channel and builds a notification from the stored
 * MeltaroTripNotification settings.
 */
package com.meltaro.sdk.zendrive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import com.meltaro.sdk.classes.MeltaroTripNotification
import com.meltaro.sdk.classes.TripNotificationContainer
import com.meltaro.sdk.prefs.MeltaroPreferencesImpl
import com.meltaro.sdk.utilities.TripNotificationHolder
import com.zendrive.sdk.ZendriveNotificationContainer
import com.zendrive.sdk.ZendriveNotificationProvider

/**
 * Handed to Zendrive.setup as a class rather than an instance, so it takes no constructor
 * arguments and reads all its data from shared stores.
 */
internal class ZendriveNotificationProviderImpl : ZendriveNotificationProvider {
    /**
     * Read from the preferences singleton on first use and then kept for this object's life, so
     * later changes to the stored notification settings are not seen by this instance.
     */
    private val basicTripNotification: MeltaroTripNotification by lazy {
        MeltaroPreferencesImpl.getInstance().notification
    }

    /**
     * Unlike basicTripNotification, this is read afresh on every access, so a container set in
     * TripNotificationHolder at any time takes effect on the next request.
     */
    private val customTripNotificationContainer: TripNotificationContainer?
        get() {
            return TripNotificationHolder.getCustomNotificationContainer()
        }

    /** Gets the notification to use when we aren't sure if the user is driving or not.  */
    override fun getMaybeInDriveNotificationContainer(context: Context): ZendriveNotificationContainer {
        return getNotificationContainer(context)
    }

    /** Gets the notification to use when we are sure that the user is driving.  */
    override fun getInDriveNotificationContainer(context: Context): ZendriveNotificationContainer {
        return getNotificationContainer(context)
    }

    private fun getNotificationContainer(context: Context): ZendriveNotificationContainer {
        // Copied into a local so the null check and both property reads use one snapshot; the
        // getter could otherwise return a different value between them, and the smart cast needs a
        // stable local.
        val customTripNotificationContainer: TripNotificationContainer? = customTripNotificationContainer
        return if (customTripNotificationContainer != null) {
            ZendriveNotificationContainer(
                customTripNotificationContainer.notificationId,
                customTripNotificationContainer.notification
            )
        } else {
            createBasicTripNotification(context)
        }
    }

    /**
     * No notification is provided while waiting for a drive to start.
     */
    override fun getWaitingForDriveNotificationContainer(context: Context): ZendriveNotificationContainer? {
        return null
    }

    /**
     * Runs on every request when no custom container is set, so the channel is created each time.
     */
    private fun createBasicTripNotification(context: Context): ZendriveNotificationContainer {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(
            basicTripNotification.getChannelId(), basicTripNotification.getChannelName(),
            NotificationManager.IMPORTANCE_LOW
        )
        notificationChannel.description = basicTripNotification.getChannelDescription()
        // Creating a channel whose ID already exists does not duplicate it; Android only updates
        // its name and description, so repeating this call is harmless.
        notificationManager.createNotificationChannel(notificationChannel)
        // The builder uses the same channel ID as the channel just registered, and the low
        // priority mirrors IMPORTANCE_LOW on devices that predate channels.
        val basicNotification: Notification = NotificationCompat.Builder(
            context,
            basicTripNotification.getChannelId()
        )
            .setContentTitle(basicTripNotification.getTitle())
            .setContentText(basicTripNotification.getContent())
            .setSmallIcon(basicTripNotification.getIconId())
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // Both drive states get the same ID and content, since getNotificationContainer does not
        // tell them apart.
        return ZendriveNotificationContainer(
            basicTripNotification.getNotificationId(),
            basicNotification
        )
    }
}
