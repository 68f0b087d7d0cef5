// Stand-in for DriveKit's core, which no registry here serves: keeps its state in memory.
package com.melnebex.drivekit.core

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

object DriveKit {
    internal var application: Application? = null
        private set
    var apiKey: String? = null
        private set
    var userId: String? = null
        private set

    fun isAutoInitEnabled(context: Context): Boolean =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getBoolean("com.melnebex.drivekit.auto-init") ?: false

    fun isInitialized(): Boolean = application != null

    fun initialize(application: Application) {
        this.application = application
    }

    fun setApiKey(key: String) {
        apiKey = key
    }

    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun reset() {
        apiKey = null
        userId = null
    }
}
