/*
 * Supplies the SDK version and builds the AppInfoPayload that setup sends.
 */
package com.meltaro.sdk.metadata.appinfo

interface AppInfoRepository {
    fun sdkVersionName(): String

    fun sdkVersionCode(): Int

    fun appInfoPayload(): AppInfoPayload
}
