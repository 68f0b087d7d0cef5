/*
 * Turns the device's ANDROID_ID into a hashed id and hands it to the listener before getDeviceId
 * returns; FingerprinterFactory only constructs it.
 */
package com.meltaro.sdk.metadata.fingerprint

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

/**
 * Derives an id for this device: Settings.Secure.ANDROID_ID hashed with SHA-256, or a random UUID
 * where the device gives none. The result is delivered on the calling thread.
 */
internal class Fingerprinter(private val context: Context) {

    enum class Version { V_6 }

    class DeviceIdResult(val deviceId: String)

    @SuppressLint("HardwareIds")
    fun getDeviceId(version: Version, listener: (DeviceIdResult) -> Unit) {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val deviceId = if (androidId.isNullOrEmpty()) {
            // A new random value on every call, so this id is not stable across calls.
            UUID.randomUUID().toString()
        } else {
            // The version name salts the hash: "V_6:" plus the id is hashed, and each of the 32
            // digest bytes becomes two lowercase hex digits, giving 64 characters.
            MessageDigest.getInstance("SHA-256").digest("${version.name}:$androidId".toByteArray())
                .joinToString("") { "%02x".format(it) }
        }
        listener(DeviceIdResult(deviceId))
    }
}

internal object FingerprinterFactory {
    fun create(context: Context): Fingerprinter = Fingerprinter(context)
}
