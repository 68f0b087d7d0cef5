// Stand-in for DriveKit's trip notification settings, which no registry here serves.
package com.melnebex.drivekit.tripanalysis.entity

class TripNotification(val title: String, val content: String, val iconId: Int)
