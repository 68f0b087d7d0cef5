/*
 * Carries results back to the app: fun interfaces let callers pass lambdas, and an operation ends
 * either in the single Success object or in a Failure with its error code and an optional message.
 */
package com.meltaro.sdk.classes

fun interface MeltaroOperationCallback {
    fun onCompletion(result: MeltaroOperationResult)
}

fun interface MeltaroSettingsCallback {
    fun onComplete(errors: List<MeltaroSettingError>)
}

sealed class MeltaroOperationResult {
    object Success : MeltaroOperationResult()

    data class Failure(val error: MeltaroErrorCode, val errorMessage: String?) : MeltaroOperationResult()
}

enum class MeltaroSettingError {
    LOCATION_PERMISSION_DENIED,
    ACTIVITY_RECOGNITION_PERMISSION_DENIED,
    PRECISE_LOCATION_DENIED,
    LOCATION_MODE_HIGH_ACCURACY_DENIED,
    BACKGROUND_RESTRICTION_ENABLED,
    BATTERY_OPTIMIZATION_ENABLED,
    NOTIFICATIONS_DISABLED,
    GOOGLE_PLAY_SERVICES_VERSION_ERROR,
    INTERNAL_ERROR
}
