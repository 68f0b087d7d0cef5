/*
 * Groups a notification channel, a notification id and a built Notification into one data value.
 */
package com.melnebex.drivekit.tripanalysis.entity

import android.app.Notification
import android.app.NotificationChannel

data class DKNotification(val channel: NotificationChannel,
                          val notificationId: Int,
                          val notification: Notification)
