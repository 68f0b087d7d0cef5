/*
 * Holds optional notification title, description, bitmap and id together.
 */
package com.torvovio

import android.graphics.Bitmap

data class CustomNotificationWithBitmap(
    val title:String?,
    val description:String?,
    val bitmap: Bitmap?,
    val notificationId: Int?
)
