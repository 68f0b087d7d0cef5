/*
 * Reports the SDK's fixed version name and code, and builds the app info payload from them, the
 * Android build values, the package name and device data from the injected device repository.
 */
package com.meltaro.sdk.metadata.appinfo

import android.content.Context
import android.os.Build
import com.meltaro.sdk.metadata.deviceinfo.DeviceInfoRepository

class AndroidAppInfoRepository(
    private val context: Context,
    private val deviceInfoRepository: DeviceInfoRepository) : AppInfoRepository {

    override fun sdkVersionName(): String {
        // A literal; it is not read from the build.
        return "3.0.3"
    }

    /**
     * A literal, sent as a string in the payload.
     */
    override fun sdkVersionCode(): Int {
        return 7
    }

    override fun appInfoPayload(): AppInfoPayload {
        // The version code goes as a string. The platform here is lowercase, unlike the device
        // repository's "Android".
        return AppInfoPayload(
            sdkVersionName = sdkVersionName(),
            sdkVersionCode = sdkVersionCode().toString(),
            osVersion = Build.VERSION.RELEASE,
            platform = "android",
            clientAppID = context.packageName,
            deviceModel = deviceInfoRepository.deviceModel(),
            osAPIVersion = deviceInfoRepository.osAPIVersion(),
            dstAdjGMTOffsetMillis = deviceInfoRepository.dstAdjGMTOffsetMillis(),
            deviceManufacturer = deviceInfoRepository.deviceManufacturer(),
        )
    }
}
