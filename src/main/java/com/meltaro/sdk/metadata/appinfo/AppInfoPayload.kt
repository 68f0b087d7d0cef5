package com.meltaro.sdk.metadata.appinfo

/**
 * The SDK, app, OS and device versions sent with setup.
 */
data class AppInfoPayload(
    val sdkVersionName: String,
    val sdkVersionCode: String,
    val osVersion: String,
    val platform: String,
    val clientAppID: String,
    val deviceModel: String,
    val osAPIVersion: Int,
    val dstAdjGMTOffsetMillis: Int,
    val deviceManufacturer: String
)
