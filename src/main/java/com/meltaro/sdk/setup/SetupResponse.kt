/*
 * Models the setup answer as Gson reads it: a provider left out of the JSON is null, and so is a
 * missing sdkKey.
 */
package com.meltaro.sdk.setup

/**
 * The SDK service's answer to setup: which telematics providers the account has.
 */
internal data class SetupResponse(val telematicsProviders: TelematicsProvider)

internal data class TelematicsProvider(val melneBex: ProviderSetting?, val zendrive: ProviderSetting?)

internal data class ProviderSetting(val enabled: Boolean, val sdkKey: String?)
