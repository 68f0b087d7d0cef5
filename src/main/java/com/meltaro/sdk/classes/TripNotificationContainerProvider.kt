/*
 * Declares one method that hands out a trip notification container on request.
 */
package com.meltaro.sdk.classes

interface TripNotificationContainerProvider {
    fun get(): TripNotificationContainer
}
