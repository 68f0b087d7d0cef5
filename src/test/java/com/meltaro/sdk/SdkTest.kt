/*
 * Provides the shared fixture. Before each test a service is started and meltaro.serviceUrl is
 * pointed at it, and after each test the service is stopped. Helpers run SDK calls and wait for
 * their callbacks by idling the main looper.
 */
package com.meltaro.sdk

import android.app.Application
import android.os.Looper
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroDriverAttributes
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.classes.MeltaroSettingError
import com.meltaro.sdk.classes.MeltaroTripNotification
import com.meltaro.sdkservice.SdkService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs each test against a new TorvoVioImpl and the stand-in SDK service on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test object for each test method, so every test gets its own TorvoVioImpl
     * rather than TorvoVio.instance.
     */
    protected val sdk: TorvoVio = TorvoVioImpl()
    /**
     * Maps each app SDK key to a setup answer: both providers, Zendrive only, MelneBex only with
     * Zendrive absent, neither enabled, or both enabled without provider keys.
     */
    protected val service = SdkService(
        """{"both-key": {"telematicsProviders": {"melneBex": {"enabled": true, "sdkKey": "mb-key"},
                                                 "zendrive": {"enabled": true, "sdkKey": "zd-key"}}},
            "zendrive-key": {"telematicsProviders": {"zendrive": {"enabled": true, "sdkKey": "zd-key"},
                                                     "melneBex": {"enabled": false}}},
            "melnebex-key": {"telematicsProviders": {"melneBex": {"enabled": true, "sdkKey": "mb-key"}}},
            "none-key": {"telematicsProviders": {"melneBex": {"enabled": false}, "zendrive": {"enabled": false}}},
            "keyless-key": {"telematicsProviders": {"zendrive": {"enabled": true}, "melneBex": {"enabled": true}}}}"""
    )
    protected val basicNotification = MeltaroTripNotification("On a trip", "Recording your drive", android.R.drawable.ic_dialog_info)

    @Before
    fun startService() {
        // start returns the service's URL, which Network.serviceUrl then reads on each request.
        System.setProperty("meltaro.serviceUrl", service.start())
    }

    @After
    fun stopService() {
        service.stop()
    }

    /**
     * The defaults give a driver-1 named Ada Lee, with no phone.
     */
    protected fun configuration(sdkKey: String, driverId: String = "driver-1", firstName: String = "Ada") =
        MeltaroConfiguration(sdkKey, driverId, MeltaroDriverAttributes(firstName, "Lee", null, "ada@example.com"))

    protected fun setup(sdkKey: String, driverId: String = "driver-1"): MeltaroOperationResult =
        await { sdk.setup(app, configuration(sdkKey, driverId), basicNotification, it) }

    /** Makes the call and idles the main looper until its callback has come, for 10 s at most. */
    protected fun await(call: (MeltaroOperationCallback) -> Unit): MeltaroOperationResult =
        awaitValue { value -> call { value(it) } }

    /**
     * The same wait as await, for the settings callback.
     */
    protected fun awaitSettings(): List<MeltaroSettingError> =
        awaitValue { value -> sdk.getMeltaroSettings(app) { value(it) } }

    protected fun <T> awaitValue(call: ((T) -> Unit) -> Unit): T {
        // An AtomicReference, since the callback may run on a different thread from the loop that
        // polls it.
        val result = AtomicReference<T>()
        call { result.set(it) }
        val deadline = System.currentTimeMillis() + 10_000
        // Idles the main looper so that callbacks posted to it run, sleeping 5 ms between checks
        // until the 10 s deadline.
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A callback that delivers null looks the same as no callback, so the value type must be
        // non-null.
        return result.get() ?: throw AssertionError("no callback within 10 s")
    }

    protected fun assertFailure(expected: MeltaroErrorCode, result: MeltaroOperationResult) {
        // A Success leaves the cast null, so the assertion fails and shows the expected code.
        assertEquals(expected, (result as? MeltaroOperationResult.Failure)?.error)
    }
}
