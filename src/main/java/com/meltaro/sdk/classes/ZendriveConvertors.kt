/*
 * Adapts Zendrive's callback and result types to the SDK's own. An app callback is wrapped as a
 * ZendriveOperationCallback, and each Zendrive result becomes a MeltaroOperationResult. Zendrive
 * settings errors become a list of MeltaroSettingError.
 */
package com.meltaro.sdk.classes

import com.zendrive.sdk.ZendriveErrorCode
import com.zendrive.sdk.ZendriveOperationCallback
import com.zendrive.sdk.ZendriveOperationResult
import com.zendrive.sdk.ZendriveSettingError
import com.zendrive.sdk.ZendriveSettingsCallback

internal object MeltaroOperationCallbackConvertor {
    fun toZendriveObject(meltaroOperationCallback: MeltaroOperationCallback?): ZendriveOperationCallback =
        ZendriveOperationCallback { result ->
            meltaroOperationCallback?.onCompletion(MeltaroOperationResultConvertor.fromZendriveResult(result!!))
        }
}

internal object MeltaroOperationResultConvertor {
    fun fromZendriveResult(zendriveOperationResult: ZendriveOperationResult): MeltaroOperationResult {
        if (zendriveOperationResult.isSuccess) {
            return MeltaroOperationResult.Success
        }
        // Only SDK_NOT_SETUP and SDK_NOT_TORN_DOWN keep their meaning; every other Zendrive error
        // code becomes MELTARO_SDK_ERROR, and Zendrive's message is passed through either way.
        val error = when (zendriveOperationResult.errorCode) {
            ZendriveErrorCode.SDK_NOT_SETUP -> MeltaroErrorCode.SDK_NOT_SETUP
            ZendriveErrorCode.SDK_NOT_TORN_DOWN -> MeltaroErrorCode.MELTARO_SDK_NOT_TORN_DOWN
            else -> MeltaroErrorCode.MELTARO_SDK_ERROR
        }
        return MeltaroOperationResult.Failure(error, zendriveOperationResult.errorMessage)
    }
}

internal object MeltaroSettingsCallbackConvertor {
    fun fromZendriveObject(meltaroSettingsCallback: MeltaroSettingsCallback): ZendriveSettingsCallback =
        ZendriveSettingsCallback { settings ->
            meltaroSettingsCallback.onComplete(settings?.errors.orEmpty().map {
                when (it) {
                    ZendriveSettingError.LOCATION_PERMISSION_DENIED -> MeltaroSettingError.LOCATION_PERMISSION_DENIED
                    ZendriveSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED -> MeltaroSettingError.ACTIVITY_RECOGNITION_PERMISSION_DENIED
                    ZendriveSettingError.NOTIFICATIONS_DISABLED -> MeltaroSettingError.NOTIFICATIONS_DISABLED
                }
            })
        }
}
