package com.meltaro.sdk.melnebex

import com.melnebex.drivekit.tripanalysis.entity.DKNotification
import com.meltaro.sdk.classes.TripNotificationContainer

/**
 * DKNotification takes its arguments as channel, id, then notification.
 */
internal fun TripNotificationContainer.getDKNotification(): DKNotification{
    return DKNotification(this.channel, this.notificationId, this.notification)
}
