/*
 * Walks the SDK's public calls in the order an app makes them: initialize, setup from an options
 * map, a custom trip notification, the three drive periods, stop, a settings read, teardown and
 * wipe-out. Each result is shown as the map the bridge would hand back to JavaScript. At the end
 * it prints the trip periods the service received, which shows what the period calls sent.
 */
package com.torvovio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.facebook.react.bridge.Arguments
import com.meltaro.sdk.SdkTest
import com.meltaro.sdk.TorvoVio
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.TripNotificationContainer
import com.meltaro.sdk.classes.TripNotificationContainerProvider
import com.torvovio.ConverterExtensions.getMeltaroConfigurationFromMap
import com.torvovio.ConverterExtensions.getMeltaroTripNotification
import com.torvovio.ConverterExtensions.toNativeArray
import com.torvovio.ConverterExtensions.toWriteableMap
import org.junit.Test

/**
 * The example: what a React Native app does with the SDK, against the stand-in SDK service that
 * SdkTest starts. Run it with `mvn -B test -Dtest=ExampleApp`; it prints each result.
 */
class ExampleApp : SdkTest() {

    @Test
    fun run() {
        // What the JavaScript side hands over.
        val options = Arguments.createMap().apply {
            putString("sdkKey", "both-key")
            putString("driverId", "driver-42")
            putMap("driverAttributes", Arguments.createMap().apply {
                putString("firstName", "Ada")
                putString("lastName", "Lee")
            })
            putMap("notification", Arguments.createMap().apply {
                putString("title", "On a trip")
                putString("content", "Your drive is recorded")
                putString("iconResourceName", "ic_trip")
            })
        }
        // The same shared instance serves every call below, and initialize runs on it before
        // anything else.
        val torvoVio = TorvoVio.instance
        // The local run waits for the callback's result and prints it as a bridge map, so each
        // step ends before the next one starts.
        fun run(name: String, call: (MeltaroOperationCallback) -> Unit) =
            println("$name: ${await(call).toWriteableMap()}")

        torvoVio.initialize(app)
        println("buildVersion: ${torvoVio.buildVersion}")
        run("setup") {
            torvoVio.setup(app, options.getMeltaroConfigurationFromMap(), options.getMeltaroTripNotification(app), it)
        }
        // The provider is set after setup, so it only affects the drive periods started after this
        // point. Each get() builds a fresh channel and notification with id 1.
        torvoVio.configureTripNotification(object : TripNotificationContainerProvider {
            override fun get() = TripNotificationContainer(
                NotificationChannel("trips", "Trips", NotificationManager.IMPORTANCE_LOW),
                Notification.Builder(app, "trips").setContentTitle("Driving for Example Rides").build(),
                1
            )
        })
        // All three periods reuse the tracking id "ride-1".
        run("startDriveWithPeriod1") { torvoVio.startDriveWithPeriod1(app, "ride-1", it) }
        run("startDriveWithPeriod2") { torvoVio.startDriveWithPeriod2(app, "ride-1", it) }
        run("startDriveWithPeriod3") { torvoVio.startDriveWithPeriod3(app, "ride-1", it) }
        run("stopPeriod") { torvoVio.stopPeriod(app, it) }
        // getMeltaroSettings hands a list to its callback. awaitValue passes that list out,
        // converted to a bridge array, for printing.
        println("getMeltaroSettings: ${awaitValue { done -> torvoVio.getMeltaroSettings(app) { done(it.toNativeArray()) } }}")
        // Teardown has to come before wipeOut: in the Zendrive code shown here, wipeOut fails with
        // SDK_NOT_TORN_DOWN while a configuration is still set.
        run("teardown") { torvoVio.teardown(app, it) }
        run("wipeOut") { torvoVio.wipeOut(app, it) }
        // tripPeriods returns a copy taken under the lock, so printing it does not hold the
        // service's list.
        service.tripPeriods.forEach { println("period received by the SDK service: $it") }
    }
}
