/*
 * Acts as the SDK front end, routing each operation to up to two telematics provider managers,
 * melneBexSDKManager and zendriveSDKManager. Nearly every operation runs as a task on a
 * single-thread executor, so the work runs one task at a time in the order it was queued. setup
 * validates the driver, calls the setup API, and then creates and sets up, or tears down, each
 * manager depending on which providers the response enables. The other operations first rebuild
 * the managers from stored provider settings through initTSPManagers, then forward the call.
 * MelneBex receives the caller's callback, and Zendrive receives it only when no MelneBex manager
 * exists, so one provider reports the result.
 */
package com.meltaro.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis
import com.melnebex.drivekit.tripanalysis.entity.TripNotification
import com.meltaro.sdk.classes.MeltaroConfiguration
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.meltaro.sdk.classes.MeltaroOperationCallback
import com.meltaro.sdk.classes.MeltaroOperationResult
import com.meltaro.sdk.classes.MeltaroSettingsCallback
import com.meltaro.sdk.classes.MeltaroTripNotification
import com.meltaro.sdk.classes.TripNotificationContainerProvider
import com.meltaro.sdk.melnebex.MelneBexSDKManager
import com.meltaro.sdk.melnebex.getDKNotification
import com.meltaro.sdk.metadata.DeviceInfoManager
import com.meltaro.sdk.prefs.MeltaroPreferences
import com.meltaro.sdk.setup.SetupAPI
import com.meltaro.sdk.setup.SetupRequest
import com.meltaro.sdk.setup.SetupStore
import com.meltaro.sdk.utilities.TorvoVioLogger
import com.meltaro.sdk.utilities.NetworkResponse
import com.meltaro.sdk.utilities.TripNotificationHolder
import com.meltaro.sdk.zendrive.ZendriveSDKManager
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Validation and account failures are posted to the main looper, but SDK_NOT_SETUP, the wipeOut
 * success and empty settings are reported directly on the executor thread.
 */
internal class TorvoVioImpl() : TorvoVio {

	/**
	 * A null field means that provider is not active here; the fields are read and written only
	 * inside executor tasks.
	 */
	private var melneBexSDKManager: TelematicsSDKManager? = null
	private var zendriveSDKManager: TelematicsSDKManager? = null

	private val meltaroPreferences: MeltaroPreferences by lazy { MeltaroPreferences() }
	/**
	 * Single thread, so a teardown queued from inside a running task, as isInvalidDriverId and
	 * handleMeltaroError do, runs only after that task returns.
	 */
	private val internalExecutor: ScheduledThreadPoolExecutor by lazy { ScheduledThreadPoolExecutor(1) }

	@Synchronized
	override fun setup(
		context: Context,
		meltaroConfiguration: MeltaroConfiguration,
		meltaroTripNotification: MeltaroTripNotification,
		meltaroOperationCallback: MeltaroOperationCallback?
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK setup called")
			// Validating driverId
			if (isInvalidDriverId(meltaroConfiguration.driverId, context)) {
				Handler(Looper.getMainLooper()).post {
					meltaroOperationCallback?.onCompletion(
						MeltaroOperationResult.Failure(
							MeltaroErrorCode.INVALID_DRIVER_ID,
							context.getString(R.string.driver_id_invalid_message)
						)
					)
				}
				return@execute
			}

			// Validating driverName
			if (isInvalidDriverName(
					meltaroConfiguration.meltaroDriverAttributes.firstName,
					meltaroConfiguration.meltaroDriverAttributes.lastName,
					context
				)
			) {
				Handler(Looper.getMainLooper()).post {
					meltaroOperationCallback?.onCompletion(
						MeltaroOperationResult.Failure(
							MeltaroErrorCode.INVALID_DRIVER_NAME,
							context.getString(R.string.driver_name_invalid_message)
						)
					)
				}
				return@execute
			}

			// Calling setup API to get the telematics providers
			val setupStore = SetupStore()
			// The same SetupStore instance is passed to DeviceInfoManager and to setupAPI.setup.
			val deviceInfoManager = DeviceInfoManager(context, setupStore)

			val appInfoPayload = deviceInfoManager.createAppInfoPayload()
			val deviceId = deviceInfoManager.deviceId
			val setupRequest = SetupRequest.Convertor.fromMeltaroConfiguration(
				context,
				meltaroConfiguration, appInfoPayload, deviceId
			)

			val setupAPI = SetupAPI()
			// The response comes back directly, so the executor thread waits for it and every
			// queued call waits behind this setup.
			val setupApiResponse =
				setupAPI.setup(context, setupRequest, meltaroConfiguration.sdkKey, setupStore)
			if (setupApiResponse is NetworkResponse.Error) {
				Handler(Looper.getMainLooper()).post {
					meltaroOperationCallback?.onCompletion(
						MeltaroOperationResult.Failure(
							MeltaroErrorCode.Convertor.fromMeltaroSetupApi(
								setupApiResponse.errorCode
							),
							setupApiResponse.message
						)
					)
				}
				// The failure is posted first; handleMeltaroError may then enqueue a teardown.
				handleMeltaroError(setupApiResponse.errorCode, context)
			} else if (setupApiResponse is NetworkResponse.Success) {
				// A provider entry that is missing, or has no enabled value, counts as disabled.
				val isMelneBexEnabled =
					setupApiResponse.data.telematicsProviders.melneBex?.enabled ?: false
				val isZendriveEnabled =
					setupApiResponse.data.telematicsProviders.zendrive?.enabled ?: false

				// Return account not set-up if both zendrive & melneBex are disabled
				if (!isMelneBexEnabled && !isZendriveEnabled) {
					// Providers of an earlier setup are torn down, even when no manager exists yet in
					// this process, so they get no later calls.
					(zendriveSDKManager ?: ZendriveSDKManager()).tearDown(context, null)
					zendriveSDKManager = null
					(melneBexSDKManager ?: MelneBexSDKManager(context)).tearDown(context, null)
					melneBexSDKManager = null
					accountNotProvisioned(meltaroOperationCallback, context)
					return@execute
				}

				// The trip notification is stored only once at least one provider is enabled.
				meltaroPreferences.store(meltaroTripNotification)

				// The manager is created even when Zendrive is disabled, so the teardown in the
				// else branch below always runs on an instance.
				if (zendriveSDKManager == null) {
					zendriveSDKManager = ZendriveSDKManager()
				}

				TorvoVioLogger.debug("Zendrive SDK is enabled : $isZendriveEnabled")
				// Zendrive setup
				if (isZendriveEnabled) {
					val zendriveSetup = setupApiResponse.data.telematicsProviders.zendrive?.let { zendrive ->
						val sdkKey = zendrive.sdkKey
						if (sdkKey != null) {
							// When both providers are enabled, Zendrive gets a null callback and
							// MelneBex reports the outcome. When only Zendrive is enabled, this
							// call is the one that reports.
							zendriveSDKManager?.setup(
								context, sdkKey, meltaroConfiguration, meltaroTripNotification,
								if (isMelneBexEnabled) null else meltaroOperationCallback
							)
						} else {
							// A null key makes zendriveSetup null, which is reported as
							// ACCOUNT_NOT_PROVISIONED.
							null
						}
					}
					// Enabled without a usable key: report the account as not provisioned
					if (zendriveSetup == null) {
						// Returning here also skips MelneBex setup when Zendrive has no key.
						accountNotProvisioned(meltaroOperationCallback, context)
						return@execute
					}
				} else {
					TorvoVioLogger.debug("Zendrive SDK is disabled, tearing down the SDK")
					zendriveSDKManager?.tearDown(context, null)
					zendriveSDKManager = null
				}

				if (melneBexSDKManager == null) {
					// As with Zendrive, this makes the MelneBex teardown below run whenever
					// MelneBex is disabled.
					melneBexSDKManager = MelneBexSDKManager(context)
				}

				TorvoVioLogger.debug("MelneBex SDK is enabled : $isMelneBexEnabled")

				// MelneBex setup
				if (isMelneBexEnabled) {
					val melneBexSetup = setupApiResponse.data.telematicsProviders.melneBex?.let { melneBex ->
						val sdkKey = melneBex.sdkKey
						if (sdkKey != null) {
							// MelneBex always gets the caller's callback, because it is the
							// reporting provider whenever it is enabled.
							melneBexSDKManager?.setup(
								context,
								sdkKey,
								meltaroConfiguration,
								meltaroTripNotification,
								meltaroOperationCallback
							)
						} else {
							null
						}
					}
					// Enabled without a usable key: report the account as not provisioned
					if (melneBexSetup == null) {
						accountNotProvisioned(meltaroOperationCallback, context)
						return@execute
					}
				} else {
					TorvoVioLogger.debug("MelneBex SDK is disabled, tearing down the SDK")
					melneBexSDKManager?.tearDown(context, null)
					melneBexSDKManager = null
				}
			}
		}
	}

	/**
	 * Teardown is queued, so it runs after any work already waiting on the executor.
	 */
	override fun teardown(
		context: Context,
		meltaroOperationCallback: MeltaroOperationCallback?
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK teardown called")
			// Managers are rebuilt from the stored provider settings, so a teardown still reaches
			// them when setup has not run on this instance.
			initTSPManagers(context)

			// No known managers: tear down both SDKs through temporary instances
			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// Only the MelneBex teardown reports to the caller. Both fields stay null, so
				// the calls below do nothing.
				MelneBexSDKManager(context).tearDown(context, meltaroOperationCallback)
				ZendriveSDKManager().tearDown(context, null)
			}

			melneBexSDKManager?.tearDown(context, meltaroOperationCallback)

			// Zendrive gets the callback only when there is no MelneBex manager
			zendriveSDKManager?.tearDown(context, if (melneBexSDKManager == null) meltaroOperationCallback else null)
		}
	}

	override val buildVersion: String
		get() = "3.0.3"
	
	/**
	 * Runs on the executor and uses the same callback routing as teardown.
	 */
	override fun wipeOut(context: Context, meltaroOperationCallback: MeltaroOperationCallback?) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK wipeOut called")
			// Recreates managers from stored settings before wiping them.
			initTSPManagers(context)

			melneBexSDKManager?.wipeOut(context, meltaroOperationCallback)

			// Zendrive gets the callback only when there is no MelneBex manager
			zendriveSDKManager?.wipeOut(context, if (melneBexSDKManager == null) meltaroOperationCallback else null)

			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// With no manager to ask, success is reported straight away on the executor thread
				// rather than posted to the main looper.
				meltaroOperationCallback?.onCompletion(MeltaroOperationResult.Success)
			}
		}
	}


	override fun startDriveWithPeriod1(
		context: Context,
		trackingId: String,
		meltaroOperationCallback: MeltaroOperationCallback?
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK startDriveWithPeriod1 called")
			initTSPManagers(context)

			// Checking invalid trackingId
			if (isInvalidTrackingId(trackingId, context)) {
				Handler(Looper.getMainLooper()).post {
					meltaroOperationCallback?.onCompletion(
						MeltaroOperationResult.Failure(
							MeltaroErrorCode.INVALID_TRACKING_ID,
							context.getString(R.string.tracking_id_invalid_message)
						)
					)
				}
				return@execute
			}

			// With both managers present, MelneBex gets the callback and Zendrive gets null; with
			// only zendriveSDKManager present, Zendrive gets it.
			melneBexSDKManager?.startDriveWithPeriod1(context, trackingId, meltaroOperationCallback)
			zendriveSDKManager?.startDriveWithPeriod1(context, trackingId, if (melneBexSDKManager == null) meltaroOperationCallback else null)

			// This failure is delivered on the executor thread, unlike the invalid-id failure
			// above, which goes to the main looper.
			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// Return SDK not set-up if melneBex & Zendrive are not initialized
				meltaroOperationCallback?.onCompletion(
					MeltaroOperationResult.Failure(
						MeltaroErrorCode.SDK_NOT_SETUP,
						"Meltaro SDK not setup"
					)
				)
			}
		}
	}

	/**
	 * Same flow as startDriveWithPeriod1: validate the id, forward to both managers with one
	 * reporting, or fail with SDK_NOT_SETUP.
	 */
	override fun startDriveWithPeriod2(
		context: Context,
		trackingId: String,
		meltaroOperationCallback: MeltaroOperationCallback?
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK startDriveWithPeriod2 called")
			initTSPManagers(context)

			// Checking invalid trackingId
			if (isInvalidTrackingId(trackingId, context)) {
				Handler(Looper.getMainLooper()).post {
					meltaroOperationCallback?.onCompletion(
						MeltaroOperationResult.Failure(
							MeltaroErrorCode.INVALID_TRACKING_ID,
							context.getString(R.string.tracking_id_invalid_message)
						)
					)
				}
				return@execute
			}

			melneBexSDKManager?.startDriveWithPeriod2(context, trackingId, meltaroOperationCallback)
			zendriveSDKManager?.startDriveWithPeriod2(context, trackingId, if (melneBexSDKManager == null) meltaroOperationCallback else null)

			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// Return SDK not set-up if melneBex & Zendrive are not initialized
				meltaroOperationCallback?.onCompletion(
					MeltaroOperationResult.Failure(
						MeltaroErrorCode.SDK_NOT_SETUP,
						"Meltaro SDK not setup"
					)
				)
			}
		}
	}

	/**
	 * Same flow as the other start methods, forwarding to startDriveWithPeriod3 on each manager.
	 */
	override fun startDriveWithPeriod3(
		context: Context,
		trackingId: String,
		meltaroOperationCallback: MeltaroOperationCallback?
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK startDriveWithPeriod3 called")
			initTSPManagers(context)

			// Checking invalid trackingId
			if (isInvalidTrackingId(trackingId, context)) {
				Handler(Looper.getMainLooper()).post {
					meltaroOperationCallback?.onCompletion(
						MeltaroOperationResult.Failure(
							MeltaroErrorCode.INVALID_TRACKING_ID,
							context.getString(R.string.tracking_id_invalid_message)
						)
					)
				}
				return@execute
			}

			melneBexSDKManager?.startDriveWithPeriod3(context, trackingId, meltaroOperationCallback)
			zendriveSDKManager?.startDriveWithPeriod3(context, trackingId, if (melneBexSDKManager == null) meltaroOperationCallback else null)

			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// Return SDK not set-up if melneBex & Zendrive are not initialized
				meltaroOperationCallback?.onCompletion(
					MeltaroOperationResult.Failure(
						MeltaroErrorCode.SDK_NOT_SETUP,
						"Meltaro SDK not setup"
					)
				)
			}
		}
	}

	/**
	 * Unlike the start methods, there is no id to validate, so the call goes straight to the
	 * managers.
	 */
	override fun stopPeriod(
		context: Context,
		meltaroOperationCallback: MeltaroOperationCallback?
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK stopPeriod called")
			initTSPManagers(context)

			melneBexSDKManager?.stopPeriod(context, meltaroOperationCallback)
			zendriveSDKManager?.stopPeriod(context, if (melneBexSDKManager == null) meltaroOperationCallback else null)

			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// Return SDK not set-up if melneBex & Zendrive are not initialized
				meltaroOperationCallback?.onCompletion(
					MeltaroOperationResult.Failure(
						MeltaroErrorCode.SDK_NOT_SETUP,
						"Meltaro SDK not setup"
					)
				)
			}
		}
	}

	/**
	 * The callback is never null here and is called exactly once along every path shown.
	 */
	override fun getMeltaroSettings(
		context: Context,
		meltaroSettingsCallback: MeltaroSettingsCallback
	) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK getMeltaroSettings called")
			initTSPManagers(context)

			melneBexSDKManager?.getMeltaroSettings(context, meltaroSettingsCallback)

			// Settings come from one provider only, MelneBex when present, so the callback fires
			// once.
			if (melneBexSDKManager == null) {
				zendriveSDKManager?.getMeltaroSettings(context, meltaroSettingsCallback)
			}

			if (melneBexSDKManager == null && zendriveSDKManager == null) {
				// With no provider, the result is an empty list, delivered on the executor thread.
				meltaroSettingsCallback.onComplete(emptyList())
			}
		}
	}

	/**
	 * Runs at once on the caller's thread, not on the executor. DriveKit is initialized only when
	 * its auto-init is off and it is not yet initialized, and trip analysis then gets a default
	 * notification.
	 */
	override fun initialize(application: Application) {
		if (!DriveKit.isAutoInitEnabled(application) && !DriveKit.isInitialized()) {
			DriveKit.initialize(application)
			DriveKitTripAnalysis.initialize(TripNotification("drive", "drive", 0))
		}
	}

	/**
	 * The lambda calls notificationProvider.get() each time DriveKitTripAnalysis evaluates it, not
	 * when it is registered here.
	 */
	override fun configureTripNotification(notificationProvider: TripNotificationContainerProvider) {
		internalExecutor.execute {
			TorvoVioLogger.debug("FMSDK configureNotification called")
			DriveKitTripAnalysis.configureNotification {
				notificationProvider.get().getDKNotification()
			}

			// The same provider is also kept in TripNotificationHolder for use elsewhere in the
			// SDK.
			TripNotificationHolder.setNotificationProvider(notificationProvider)
		}
	}

	/**
	 * Always posts to the main looper, so setup's account failures reach the caller on the main
	 * thread.
	 */
	private fun accountNotProvisioned(
		meltaroOperationCallback: MeltaroOperationCallback?,
		context: Context
	) {
		Handler(Looper.getMainLooper()).post {
			meltaroOperationCallback?.onCompletion(
				MeltaroOperationResult.Failure(
					MeltaroErrorCode.ACCOUNT_NOT_PROVISIONED,
					context.getString(R.string.account_not_provisioned)
				)
			)
		}
	}

	/**
	 * A driver id is valid only with 1 to 50 characters and none of the eight listed characters.
	 * For example, "abc/1" fails and queues a teardown.
	 */
	private fun isInvalidDriverId(driverId: String, context: Context): Boolean {
		val invalidCharacters = listOf("?", " ", "&", "/", "\\", ";", "#", "\n")
		if (driverId.isEmpty() || driverId.length > 50 || invalidCharacters.any { driverId.contains(it) }) {
			val errorMessage = context.getString(R.string.driver_id_invalid_message)
			TorvoVioLogger.debug(errorMessage)
			teardown(context, null)
			return true
		}
		return false
	}

	/**
	 * Both names must hold 1 to 50 characters, with no character check. An empty lastName fails
	 * and, like a bad driver id, queues a teardown.
	 */
	private fun isInvalidDriverName(firstName: String, lastName: String, context: Context): Boolean {
		if (firstName.isEmpty() || lastName.isEmpty() || firstName.length > 50 || lastName.length > 50) {
			val errorMessage = context.getString(R.string.driver_name_invalid_message)
			TorvoVioLogger.debug(errorMessage)
			teardown(context, null)
			return true
		}
		return false
	}

	/**
	 * Only these three server error codes tear down the providers; any other error leaves the
	 * existing managers untouched.
	 */
	private fun handleMeltaroError(errorCode: Int, context: Context) {
		if (errorCode == MeltaroErrorCode.SDK_KEY_NOT_FOUND.toErrorCode() ||
			errorCode == MeltaroErrorCode.FLEET_SIZE_LIMIT_EXCEEDED.toErrorCode() ||
			errorCode == MeltaroErrorCode.DRIVER_DELETED.toErrorCode()) {
			TorvoVioLogger.debug("FMSDK teardown called because of error $errorCode")
			teardown(context, null)
		}
	}

	/**
	 * Same rules as isInvalidDriverId, but a failure here only logs and never tears anything down.
	 */
	private fun isInvalidTrackingId(trackingId: String, context: Context): Boolean {
		val invalidCharacters = listOf("?", " ", "&", "/", "\\", ";", "#", "\n")
		if (trackingId.isEmpty() || trackingId.length > 50 || invalidCharacters.any { trackingId.contains(it) }) {
			val errorMessage = context.getString(R.string.tracking_id_invalid_message)
			TorvoVioLogger.debug(errorMessage)
			return true
		}
		return false
	}

	/**
	 * Only ever creates managers, never clears them. A provider is added when the stored settings
	 * enable it, give it a non-null key, and no manager exists yet. For example, MelneBex enabled
	 * with a key and Zendrive disabled creates only melneBexSDKManager.
	 */
	private fun initTSPManagers(context: Context) {
		val setupStore = SetupStore()
		val telematicsProvider = setupStore.getTelematicsProvider(context)
		val isMelneBexEnabled = telematicsProvider?.melneBex?.enabled ?: false
		val isZendriveEnabled = telematicsProvider?.zendrive?.enabled ?: false

		// With no stored settings, or neither provider enabled, any existing managers are left as
		// they are.
		if (!isMelneBexEnabled && !isZendriveEnabled) {
			return
		}

		if (isZendriveEnabled &&
			telematicsProvider?.zendrive?.sdkKey != null &&
			zendriveSDKManager == null) {
			zendriveSDKManager = ZendriveSDKManager()
		}

		if (isMelneBexEnabled &&
			telematicsProvider?.melneBex?.sdkKey != null &&
			melneBexSDKManager == null) {
			melneBexSDKManager = MelneBexSDKManager(context)
		}

	}
}
