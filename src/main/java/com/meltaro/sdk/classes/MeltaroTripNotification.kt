/*
 * Wraps the title, text and icon of the default trip notification; the channel values and the
 * notification id are constants shared by every instance.
 */
package com.meltaro.sdk.classes

/**
 * The basic trip notification, shown while a drive is recorded unless the app configures its own.
 */
class MeltaroTripNotification(
    private val title: String,
    private val content: String,
    private val smallIcon: Int
) {
    fun getTitle(): String = title

    fun getContent(): String = content

    fun getIconId(): Int = smallIcon

    fun getChannelId(): String = "meltaro_trip_channel"

    fun getChannelName(): String = "Trips"

    fun getChannelDescription(): String = "Shown while a trip is recorded"

    fun getNotificationId(): Int = 4701
}
