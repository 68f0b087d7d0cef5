/*
 * Builds the device id and app payload that setup sends, from Android-backed repositories; the
 * device repository reads from the SetupStore.
 */
package com.meltaro.sdk.metadata

import android.content.Context
import com.meltaro.sdk.metadata.appinfo.AndroidAppInfoRepository
import com.meltaro.sdk.metadata.appinfo.AppInfoPayload
import com.meltaro.sdk.metadata.deviceinfo.AndroidDeviceInfoRepository
import com.meltaro.sdk.setup.SetupStore

/**
 * The device and app facts that setup sends to the SDK service.
 */
internal class DeviceInfoManager(context: Context, setupStore: SetupStore) {
    private val deviceInfoRepository = AndroidDeviceInfoRepository(context, setupStore)
    /**
     * Takes the device repository, so both repositories draw device facts from one source.
     */
    private val appInfoRepository = AndroidAppInfoRepository(context, deviceInfoRepository)

    val deviceId: String
        get() = deviceInfoRepository.deviceIdentifier()

    fun createAppInfoPayload(): AppInfoPayload = appInfoRepository.appInfoPayload()
}
