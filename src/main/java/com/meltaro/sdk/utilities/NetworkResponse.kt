/*
 * Out variance with Nothing lets an Error stand for a failed call of any result type.
 */
package com.meltaro.sdk.utilities

/**
 * A call to the SDK service: its data, or the error it answered with (as Gson reads the error body).
 */
sealed class NetworkResponse<out T> {
    data class Success<out T>(val data: T) : NetworkResponse<T>()

    /**
     * The snake_case names match the keys of the service's error JSON, which Gson reads into them.
     */
    data class Error(val response_message: String?, val response_code: Int) : NetworkResponse<Nothing>() {
        val message: String?
            get() = response_message

        val errorCode: Int
            get() = response_code
    }
}
