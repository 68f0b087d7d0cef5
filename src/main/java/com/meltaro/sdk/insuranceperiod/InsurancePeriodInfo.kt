package com.meltaro.sdk.insuranceperiod

/**
 * One closed insurance period, as it is sent to the SDK service.
 */
internal data class InsurancePeriodInfo(
    val loginToken: String,
    val driverId: String,
    val insurancePeriod: Int,
    val tripStartTimestamp: Long,
    val tripEndTimestamp: Long,
    val trackingId: String?,
    val fmPeriodId: String
)
