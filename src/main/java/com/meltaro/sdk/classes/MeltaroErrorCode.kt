/*
 * Maps numeric codes from the SDK service to SDK errors, and back through toErrorCode.
 */
package com.meltaro.sdk.classes

/**
 * Each error carries the code that the SDK service also uses in its error bodies.
 */
enum class MeltaroErrorCode(private val code: Int) {
    INVALID_DRIVER_ID(1),
    SDK_NOT_SETUP(2),
    INVALID_TRACKING_ID(3),
    NETWORK_NOT_AVAILABLE(4),
    MELTARO_SDK_ERROR(5),
    MELTARO_SDK_NOT_TORN_DOWN(6),
    INVALID_DRIVER_NAME(7),
    SDK_KEY_NOT_FOUND(8),
    FLEET_SIZE_LIMIT_EXCEEDED(9),
    DRIVER_DELETED(10),
    ACCOUNT_NOT_PROVISIONED(11);

    fun toErrorCode(): Int = code

    object Convertor {
        /**
         * Unknown codes fall back: 8 gives SDK_KEY_NOT_FOUND, while 0 or 12 give
         * MELTARO_SDK_ERROR.
         */
        fun fromMeltaroSetupApi(code: Int): MeltaroErrorCode =
            entries.firstOrNull { it.code == code } ?: MELTARO_SDK_ERROR
    }
}
