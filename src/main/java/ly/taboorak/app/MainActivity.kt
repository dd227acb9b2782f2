/*
 * Bridges device features to callers that receive answers through MethodResult callbacks: runtime
 * permissions, capture results, one-shot location, device authentication and the app's settings
 * page. Permission request 4201 and activity result 4202 each keep their callback in a field,
 * which is cleared before the callback fires, so each is answered at most once. getCurrentLocation
 * keeps its state in locals and ends through one guarded exit, whether a fix, a timeout or an
 * exception comes first. onDestroy calls stopRecording so an active recorder is never left open.
 */
package ly.taboorak.app

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import unnamed.BaseActivity
import unnamed.MethodResult
import unnamed.NativeMethodHandler
import unnamed.NotificationHelper

class MainActivity : BaseActivity() {
    /**
     * Callback awaiting the outcome of permission request 4201.
     */
    var pendingPermissionCallback: MethodResult? = null
    /**
     * Permissions to report on for request 4201; the answer covers exactly this list, re-checked,
     * not the arrays the system passes back.
     */
    var pendingPermissions: List<String> = emptyList()
    /**
     * Active recorder, if any; stopRecording releases it and resets recordingPath and
     * recordingStartTime with it.
     */
    var recorder: MediaRecorder? = null
    var recordingPath: String? = null
    /**
     * Callback for activity result 4202, paired with captureFile; both are cleared once that
     * result arrives.
     */
    var captureCallback: MethodResult? = null
    var captureFile: File? = null
    var recordingStartTime: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationHelper.setUp(this)
        channel(APP_CHANNEL).handler = NativeMethodHandler(this, 0)
        channel(GENERAL_CHANNEL).handler = NativeMethodHandler(this, 1)
    }

    override fun onDestroy() {
        // Releases any active recorder before teardown; this does nothing when recorder is null.
        stopRecording()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 4202) {
            // A result with no waiting callback is ignored; clearing both fields first makes a
            // repeated result a no-op.
            val callback = captureCallback ?: return
            val file = captureFile
            captureCallback = null
            captureFile = null
            
            // Only an existing, non-empty file counts, e.g. a cancelled capture or a zero-byte
            // file takes the else branch.
            if (resultCode == RESULT_OK && file != null && file.exists() && file.length() > 0) {
                callback.success(file.absolutePath)
            } else {
                // Cleanup failed capture
                runCatching { file?.delete() }
                // Failure is reported as success(null), not as an error, after the partial file is
                // deleted.
                callback.success(null)
            }
            return
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 4201) return
        val callback = pendingPermissionCallback ?: return
        val requestedPermissions = pendingPermissions
        pendingPermissionCallback = null
        pendingPermissions = emptyList()
        // Each requested permission maps to a fresh hasPermission check, e.g. {CAMERA=true,
        // RECORD_AUDIO=false}, so the version rules below apply here too.
        callback.success(
            requestedPermissions.associateWith { permission -> hasPermission(permission) },
        )
    }

    fun hasPermission(permission: String): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older releases it
        // counts as granted.
        if (permission == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }
        // BLUETOOTH_CONNECT exists from API 31; earlier releases count it as granted.
        if (permission == Manifest.permission.BLUETOOTH_CONNECT && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true
        }

        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Answers once with a location map or null: it requests a fresh fix from the chosen provider
     * and falls back to the newest last-known fix on timeout or failure. Only a SecurityException
     * or having neither location permission produces an error.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(timeoutMs: Long, callback: MethodResult) {
        val fineAllowed = hasPermission(ACCESS_FINE_LOCATION)
        val coarseAllowed = hasPermission(ACCESS_COARSE_LOCATION)
        // Either location permission is enough; only when both are missing is this an error.
        if (!fineAllowed && !coarseAllowed) {
            callback.error("PERMISSION_DENIED", "Location permission not granted", null)
            return
        }

        val locationManager = getSystemService(LocationManager::class.java)
        if (locationManager == null) {
            // A missing location service is answered with success(null), not an error.
            callback.success(null)
            return
        }

        // A provider check that throws counts as disabled.
        val gpsEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
            .getOrDefault(false)
        val networkEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
            .getOrDefault(false)

        // GPS is preferred only with fine access. For example, coarse access alone with network
        // off but GPS on still picks GPS, while nothing enabled gives null.
        val activeProvider = when {
            fineAllowed && gpsEnabled -> LocationManager.GPS_PROVIDER
            networkEnabled -> LocationManager.NETWORK_PROVIDER
            gpsEnabled -> LocationManager.GPS_PROVIDER
            else -> null
        }

        // Newest of the last-known GPS fix (read only with fine access) and network fix, compared
        // by time; null if neither exists.
        val seed = buildList {
            if (fineAllowed) {
                runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }
                    .getOrNull()
                    ?.let { add(it) }
            }
            runCatching { locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }
                .getOrNull()
                ?.let { add(it) }
        }.maxByOrNull { it.time }

        // With no enabled provider the seed is returned at once, possibly as null.
        if (activeProvider == null) {
            callback.success(seed?.let { locationToMap(it) })
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        // Set by whichever path answers first so the callback fires once; timeout, fix and
        // exceptions all check it.
        var completed = false
        // The signal is only needed by the API 30+ getCurrentLocation path; older releases cancel
        // by removing the listener.
        val cancellationSignal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CancellationSignal()
        } else {
            null
        }
        var pendingListener: android.location.LocationListener? = null

        // Single exit that marks completion, drops the pending timeout, stops the outstanding
        // request, then answers with the given fix or, failing that, the seed.
        fun finishWithFallback(fallback: Location?) {
            if (completed) return
            completed = true
            // Removes every message on this fresh handler, which is only the timeout runnable.
            mainHandler.removeCallbacksAndMessages(null)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cancellationSignal?.cancel()
            } else {
                pendingListener?.let { listener ->
                    runCatching { locationManager.removeUpdates(listener) }
                }
            }

            val result = (fallback ?: seed)
                ?.let { locationToMap(it) }
            callback.success(result)
        }

        // The timeout passes null so the seed is used. With timeoutMs = 5000 and no fix by then,
        // the caller gets the last-known location or null.
        val timeoutRunnable = Runnable {
            finishWithFallback(null)
        }
        mainHandler.postDelayed(timeoutRunnable, timeoutMs)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The consumer may receive null, which also falls back to the seed.
                locationManager.getCurrentLocation(activeProvider, cancellationSignal, mainExecutor) { location ->
                    finishWithFallback(location)
                }
            } catch (e: SecurityException) {
                // SecurityException bypasses finishWithFallback, so an error is sent instead of
                // the seed; the check skips it if another path already answered.
                if (!completed) {
                    completed = true
                    mainHandler.removeCallbacksAndMessages(null)
                    callback.error("PERMISSION_DENIED", "Location permission not granted", null)
                }
            } catch (e: Exception) {
                // Any other failure answers at once with the seed.
                finishWithFallback(seed)
            }
        } else {
            // Before API 30 a single update is requested through a listener on the main looper.
            val listener = object : android.location.LocationListener {
                override fun onLocationChanged(location: Location) {
                    finishWithFallback(location)
                }

                // Abstract before API 30, so this branch must implement them; the timeout still ends
                // the request.
                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

                override fun onProviderEnabled(provider: String) {}

                override fun onProviderDisabled(provider: String) {}
            }
            // Stored so finishWithFallback can unregister it once a result or timeout ends the
            // request.
            pendingListener = listener
            try {
                locationManager.requestSingleUpdate(activeProvider, listener, Looper.getMainLooper())
            } catch (e: SecurityException) {
                if (!completed) {
                    completed = true
                    mainHandler.removeCallbacksAndMessages(null)
                    callback.error("PERMISSION_DENIED", "Location permission not granted", null)
                }
            } catch (e: Exception) {
                finishWithFallback(seed)
            }
        }
    }

    /**
     * Reports whether the device can authenticate the user. API 30+ accepts weak biometrics or a
     * device credential, API 29 uses the no-argument biometric check, API 28 needs only a secure
     * lock screen, and older releases or any exception give false.
     */
    fun canAuthenticateDevice(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val biometricManager = getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                    ?: return false
                biometricManager.canAuthenticate(
                    android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_WEAK
                        or android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                ) == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                val biometricManager = getSystemService(android.hardware.biometrics.BiometricManager::class.java)
                    ?: return false
                biometricManager.canAuthenticate() ==
                    android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val keyguardManager = getSystemService(KeyguardManager::class.java) ?: return false
                keyguardManager.isDeviceSecure
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens this app's details screen in system settings; returns false if starting the activity
     * throws.
     */
    fun openAppSettings(): Boolean {
        return try {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null),
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun stopRecording() {
        val activeRecorder = recorder ?: return
        // stop and release are wrapped separately, so release still runs when stop throws.
        runCatching { activeRecorder.stop() }
        runCatching { activeRecorder.release() }
        recorder = null
        recordingPath = null
        // captureCallback and captureFile are left as they are; only activity result 4202
        // clears them.
        recordingStartTime = 0L
    }

    companion object {
        const val APP_CHANNEL = "app"
        const val GENERAL_CHANNEL = "general"

        @JvmField
        val REQUIRED_PERMISSIONS = setOf(
            ACCESS_FINE_LOCATION,
            ACCESS_COARSE_LOCATION,
            CAMERA,
            RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT,
        )

        // Delivers a boolean result once, on the UI thread
        @JvmStatic
        fun deliverBoolean(deliveredRef: kotlin.jvm.internal.Ref.BooleanRef, activity: MainActivity, callback: MethodResult, value: Boolean) {
            // The flag is set before posting to the UI thread, so a second call returns here even
            // if the first delivery has not run yet.
            if (deliveredRef.element) return
            deliveredRef.element = true
            activity.runOnUiThread { callback.success(value) }
        }

        @JvmStatic
        fun locationToMap(location: Location): Map<String, Any> {
            // Accuracy is widened from float to double, a null provider becomes "unknown", and
            // timestampMs is Location.time in epoch milliseconds.
            return mapOf(
                "lat" to location.latitude,
                "lng" to location.longitude,
                "accuracy" to location.accuracy.toDouble(),
                "timestampMs" to location.time,
                "provider" to (location.provider ?: "unknown"),
            )
        }
    }
}
