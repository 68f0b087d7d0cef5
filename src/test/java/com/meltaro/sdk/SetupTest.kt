/*
 * Checks that setup configures both telematics providers from the service's answer for an SDK key,
 * and that bad input or a bad answer ends in the matching failure code. Every test goes through
 * the helpers and account data of SdkTest, so a key such as "both-key" or "none-key" means only
 * what those accounts give it. A failed setup also removes the providers an earlier setup left in
 * place, and later calls then fail as not set up.
 */
package com.meltaro.sdk

import com.melnebex.drivekit.core.DriveKit
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.zendrive.sdk.Zendrive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SetupTest : SdkTest() {

    @Test
    fun setupSetsUpBothProvidersFromTheServiceAnswer() {
        assertEquals(MeltaroOperationResult.Success, setup("both-key", "driver-7"))

        // The provider keys differ from the SDK key passed in, because each provider takes its key
        // from the service answer. Both providers get the same driver id.
        assertEquals("zd-key", Zendrive.configuration?.sdkKey)
        assertEquals("driver-7", Zendrive.configuration?.driverId)
        assertEquals("mb-key", DriveKit.apiKey)
        assertEquals("driver-7", DriveKit.userId)
    }

    @Test
    fun invalidDriverIsRejectedBeforeTheService() {
        assertFailure(MeltaroErrorCode.INVALID_DRIVER_ID, setup("both-key", "abc 12"))
        assertFailure(MeltaroErrorCode.INVALID_DRIVER_ID, setup("both-key", ""))
        // The driver name is checked as well: an empty first name gives INVALID_DRIVER_NAME even
        // when the id is valid.
        assertFailure(MeltaroErrorCode.INVALID_DRIVER_NAME,
            await { sdk.setup(app, configuration("both-key", firstName = ""), basicNotification, it) })
    }

    @Test
    fun serviceErrorsTearTheProvidersDown() {
        setup("both-key")

        // The service answers an unknown key with status 401 and SDK_KEY_NOT_FOUND, and setup
        // passes that code on.
        assertFailure(MeltaroErrorCode.SDK_KEY_NOT_FOUND, setup("unknown-key"))
        // The teardown is queued behind the failed setup: a later call waits for it.
        awaitSettings()
        // Both providers have lost the configuration that the first setup gave them.
        assertNull(Zendrive.configuration)
        assertNull(DriveKit.apiKey)

        // Nothing is expected to listen on port 1 of the loopback address, so the refused
        // connection must come out as NETWORK_NOT_AVAILABLE.
        System.setProperty("meltaro.serviceUrl", "http://127.0.0.1:1/")
        assertFailure(MeltaroErrorCode.NETWORK_NOT_AVAILABLE, setup("both-key"))
    }

    @Test
    fun accountWithoutUsableProviderIsNotProvisioned() {
        setup("both-key")
        assertFailure(MeltaroErrorCode.ACCOUNT_NOT_PROVISIONED, setup("none-key"))
        // The providers of the earlier setup are torn down and get no later calls.
        assertNull(Zendrive.configuration)
        assertNull(DriveKit.apiKey)
        // With no setup in place, a drive start fails with SDK_NOT_SETUP and does not reach a
        // provider.
        assertFailure(MeltaroErrorCode.SDK_NOT_SETUP, await { sdk.startDriveWithPeriod1(app, "trip-1", it) })
        assertFailure(MeltaroErrorCode.ACCOUNT_NOT_PROVISIONED, setup("keyless-key"))
    }
}
