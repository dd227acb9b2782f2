/*
 * Answers named method calls from a channel by driving Android services: notifications, settings
 * screens, permissions, biometric prompts, reminders, calendar, maps, audio recording, camera
 * capture, sharing, speakerphone routing and JPEG compression. The constructor's mode picks one of
 * two method tables: 0 selects the notification table and any other value selects the general one.
 * Names outside the chosen table get notImplemented. Most branches reply through result right
 * away, often with false rather than an error when a system call throws. Permission requests,
 * biometric prompts, location and camera capture instead hand result to the activity or to
 * callbacks. Activity fields such as pendingPermissionCallback, recorder and captureCallback
 * carry state between calls.
 */
package unnamed

import android.Manifest
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.CalendarContract
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import ly.taboorak.app.MainActivity
import ly.taboorak.app.R
import ly.taboorak.app.ReminderReceiver

class NativeMethodHandler(
    private val activity: MainActivity,
    private val mode: Int,
) : MethodCallHandler {
    /**
     * The mode is fixed per instance, so a handler built with mode 0 can never reach the
     * permission, recording or camera branches, and any other mode can never reach the
     * notification branches.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (mode) {
            0 -> handleNotificationCall(call, result)
            else -> handleNativeCall(call, result)
        }
    }

    /**
     * Serves only the notification-related names. Every known branch replies through result before
     * returning, except when starting the fallback settings screen throws.
     */
    private fun handleNotificationCall(
        call: MethodCall,
        result: MethodResult,
    ) {
        when (call.method) {
            "openAppNotificationSettings" -> {
                // Open per-app notification settings (Android 8.0+)
                val intent =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0 and later can open the per-app notification page, which
                        // needs the package as an extra. Older versions fall back to the general
                        // app details page, addressed by a package: URI instead.
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        }
                    } else {
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", activity.packageName, null)
                        }
                    }
                // The start comes from a non-activity call path, so NEW_TASK is added to the
                // intent to launch it in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    // Some devices do not handle the notification-settings action and throw here,
                    // which the catch turns into a second attempt with the app details page.
                    activity.startActivity(intent)
                } catch (_: Exception) {
                    // Fallback for devices where the action is missing
                    val fallback =
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", activity.packageName, null)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    activity.startActivity(fallback)
                }
                // This is reached only after one of the two starts returned, so true means a
                // settings screen was launched.
                result.success(true)
            }

            "getManufacturer" -> {
                // Kotlin's lowercase() uses the root locale, so callers can compare the
                // manufacturer against fixed lowercase strings whatever the device language.
                result.success(Build.MANUFACTURER.lowercase())
            }

            "cancelOngoingQueueNotification" -> {
                val nm = activity.getSystemService(NotificationManager::class.java)
                // The id 4101 must stay equal to the one used by showOngoingQueueNotification.
                // Cancelling when nothing is shown under that id does nothing and still reports
                // true.
                nm.cancel(4101)
                result.success(true)
            }

            "showOngoingQueueNotification" -> {
                // If the caller omits the title, a default Arabic title is used, and a missing
                // body becomes an empty string.
                val title = call.argument<String>("title") ?: "دورك في الطابور"
                val body = call.argument<String>("body") ?: ""
                try {
                    val nm = activity.getSystemService(NotificationManager::class.java)
                    val intent =
                        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply {
                            // Assigning flags replaces any flags the launch intent carried.
                            // SINGLE_TOP together with CLEAR_TOP brings an existing activity
                            // forward instead of stacking a new one.
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                    val pi =
                        intent?.let {
                            // FLAG_IMMUTABLE gives the explicit mutability that newer Android
                            // versions demand. FLAG_UPDATE_CURRENT refreshes a PendingIntent
                            // already held under request code 0.
                            PendingIntent.getActivity(
                                activity,
                                0,
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        }
                    // From Android 8.0 the builder comes from NotificationBuilders.create. Older
                    // versions use the deprecated context-only constructor.
                    val builder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationBuilders.create(activity)
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(activity)
                        }
                    // Ongoing stops the user from swiping the notification away. OnlyAlertOnce
                    // lets a repeat post under id 4101 update the text without sounding again.
                    // BigTextStyle shows the whole body when the notification is expanded.
                    builder
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(Notification.BigTextStyle().bigText(body))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                    if (pi != null) builder.setContentIntent(pi)
                    // Posting again with the same id replaces the existing notification rather
                    // than adding a second one.
                    nm.notify(4101, builder.build())
                } catch (_: Exception) {
                }
                // Failures inside the try block are swallowed, so this reply is true even when
                // nothing was posted.
                result.success(true)
            }

            "showQueueAlertNotification" -> {
                val title = call.argument<String>("title") ?: "تنبيه الطابور"
                val body = call.argument<String>("body") ?: ""
                // The id is read as a Number so Int and Long arguments both work. If it is absent,
                // 4102 is used.
                val id = call.argument<Number>("id")?.toInt() ?: 4102
                try {
                    val nm = activity.getSystemService(NotificationManager::class.java)
                    val intent =
                        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply {
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        }
                    val pi =
                        intent?.let {
                            // The alert id doubles as the request code, so alerts with different
                            // ids keep separate PendingIntents. A repeat id replaces both the
                            // notification and its intent.
                            PendingIntent.getActivity(
                                activity,
                                id,
                                it,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        }
                    val builder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationBuilders.create(activity)
                        } else {
                            @Suppress("DEPRECATION")
                            Notification.Builder(activity)
                        }
                    // Unlike the ongoing notification, this one is dismissible and setAutoCancel
                    // removes it once it is tapped.
                    builder
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(Notification.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                    if (pi != null) builder.setContentIntent(pi)
                    nm.notify(id, builder.build())
                } catch (_: Exception) {
                }
                result.success(true)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Serves the general names. Some branches reply later through state stored on the activity
     * rather than here.
     */
    private fun handleNativeCall(
        call: MethodCall,
        result: MethodResult,
    ) {
        // This list acts as the allow-list for both checkPermission and requestPermissions.
        // Permissions outside it are rejected or silently dropped.
        val requiredPermissions = MainActivity.REQUIRED_PERMISSIONS
        when (call.method) {
            "canAuthenticateBiometric" -> {
                result.success(activity.canAuthenticateDevice())
            }

            "getBiometricStatus" -> {
                // runCatching turns a failure to get the service into null. A null manager then
                // reports deviceSecure as false rather than throwing.
                val km = runCatching { activity.getSystemService(KeyguardManager::class.java) }.getOrNull()
                result.success(
                    mapOf(
                        "available" to activity.canAuthenticateDevice(),
                        "deviceSecure" to (km?.isDeviceSecure == true),
                        "sdkInt" to Build.VERSION.SDK_INT,
                    ),
                )
            }

            "getDeviceInfo" -> {
                val nm = activity.getSystemService(NotificationManager::class.java)
                // A missing NotificationManager is reported as notifications disabled.
                val enabled = nm?.areNotificationsEnabled() == true
                result.success(
                    mapOf(
                        "sdkInt" to Build.VERSION.SDK_INT,
                        "manufacturer" to Build.MANUFACTURER.lowercase(),
                        "model" to Build.MODEL,
                        "notificationsEnabled" to enabled,
                    ),
                )
            }

            "openAppSettings" -> {
                result.success(activity.openAppSettings())
            }

            "openSecuritySettings" -> {
                // If the security screen cannot be started, the reply becomes whatever
                // activity.openAppSettings() returns, not simply false.
                val opened =
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_SECURITY_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
                        )
                        true
                    } catch (_: Exception) {
                        activity.openAppSettings()
                    }
                result.success(opened)
            }

            "openBatterySettings" -> {
                // Same pattern as the security screen: the app settings page is the fallback, and
                // its Boolean becomes the reply.
                val opened =
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) },
                        )
                        true
                    } catch (_: Exception) {
                        activity.openAppSettings()
                    }
                result.success(opened)
            }

            "checkPermission" -> {
                val permission = call.argument<String>("permission")
                // A null or unlisted permission produces an error reply rather than false, so
                // callers can tell "denied" apart from "not supported".
                if (permission == null || permission !in requiredPermissions) {
                    result.error("INVALID_PERMISSION", "Unsupported permission", null)
                } else {
                    result.success(activity.hasPermission(permission))
                }
            }

            "requestPermissions" -> {
                val requested = call.argument<List<String>>("permissions") ?: emptyList()
                // Unlisted names are dropped and duplicates removed in order. For example,
                // [CAMERA, CAMERA, X] with X unlisted becomes [CAMERA].
                val filtered = requested.filter { it in requiredPermissions }.toSet().toList()
                if (filtered.isEmpty()) {
                    // An empty or fully filtered list replies with an empty map and starts no
                    // system dialog.
                    result.success(emptyMap<String, Boolean>())
                    return
                }
                // The reply map covers every filtered permission, but only the ones not yet
                // granted are actually requested.
                val currentStates = filtered.associateWith { activity.hasPermission(it) }.toMutableMap()
                val missing = filtered.filter { !activity.hasPermission(it) }
                if (missing.isEmpty()) {
                    result.success(currentStates)
                    return
                }
                // Only one request may be outstanding, because the activity holds a single
                // callback slot. A second caller gets BUSY instead of overwriting the first.
                if (activity.pendingPermissionCallback != null) {
                    result.error("BUSY", "Permission request already in progress", null)
                    return
                }
                // The callback and the full filtered list are stored before the system request
                // starts, and result is not answered in this branch.
                activity.pendingPermissionCallback = result
                activity.pendingPermissions = filtered
                activity.requestPermissions(missing.toTypedArray(), 4201)
            }

            "authenticateBiometric" -> {
                // Missing title, subtitle and cancel label fall back to Arabic defaults.
                val title = call.argument<String>("title") ?: "تأكيد الهوية ببصمة الإصبع"
                val subtitle = call.argument<String>("subtitle") ?: "لفتح حسابك في طابورك بأمان"
                val cancelLabel = call.argument<String>("cancelLabel") ?: "إلغاء"
                // The prompt API used here needs Android 9 (API 28) or later. An older device, or
                // one that cannot authenticate, gets false with no prompt shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !activity.canAuthenticateDevice()) {
                    result.success(false)
                    return
                }
                // The same BooleanRef is passed to the negative-button listener, the auth callback
                // and the catch path, so all of them share one flag for this call.
                val responded = Ref.BooleanRef()
                try {
                    BiometricCompat.prepare()
                    val builder =
                        BiometricCompat.newBuilder(activity)
                            .setTitle(title)
                            .setSubtitle(subtitle)
                    // On Android 11 and later the authenticators are set instead of a negative
                    // button, so cancelLabel is not used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        BiometricCompat30.configureAuthenticators(builder)
                    } else {
                        BiometricCompat.setNegativeButton(
                            builder,
                            cancelLabel,
                            activity.mainExecutor,
                            NegativeButtonListener(responded, activity, result),
                        )
                    }
                    val prompt = builder.build()
                    // The CancellationSignal is created inline and kept nowhere, so this handler
                    // cannot cancel the prompt once it is shown.
                    prompt.authenticate(
                        CancellationSignal(),
                        activity.mainExecutor,
                        BiometricAuthCallback(responded, activity, result),
                    )
                } catch (_: Exception) {
                    // A failure while building or showing the prompt still answers through
                    // deliverBoolean with false, using the shared flag.
                    MainActivity.deliverBoolean(responded, activity, result, false)
                }
            }

            "scheduleReminder" -> {
                // Numeric arguments arrive as Number and are narrowed. A missing trigger time
                // becomes 0, and the id falls back to 4501.
                val id = call.argument<Number>("id")?.toInt() ?: 4501
                val triggerAtMs = call.argument<Number>("triggerAtMs")?.toLong() ?: 0L
                val title = call.argument<String>("title") ?: "تذكير موعد طابورك"
                val body = call.argument<String>("body") ?: ""
                val channelId = call.argument<String>("channelId") ?: "appointment_reminders"
                // The Boolean returned by NotificationHelper.scheduleReminder is passed straight
                // back as the reply.
                val success = NotificationHelper.scheduleReminder(activity, id, triggerAtMs, title, body, channelId)
                result.success(success)
            }

            "cancelReminder" -> {
                val id = call.argument<Number>("id")?.toInt() ?: 0
                var success = false
                // An id of 0, including a missing id, is treated as "no reminder" and replies
                // false without touching the alarm.
                if (id != 0) {
                    try {
                        val alarmManager = activity.getSystemService(AlarmManager::class.java)
                        // PendingIntent matching compares action, component and request code but
                        // not extras. The placeholder extras therefore do not stop this intent
                        // from matching the scheduled one, as long as the action string and id
                        // agree.
                        val intent =
                            Intent(activity, ReminderReceiver::class.java).apply {
                                action = "ly.taboorak.app.REMINDER_$id"
                                putExtra("reminder_id", id)
                                putExtra("reminder_title", "")
                                putExtra("reminder_body", "")
                                putExtra("reminder_channel", "appointment_reminders")
                            }
                        val pending =
                            PendingIntent.getBroadcast(
                                activity,
                                id,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        // A null AlarmManager skips the alarm cancel, but the stored entry is
                        // still passed to ReminderScheduler.cancelReminder.
                        alarmManager?.cancel(pending)
                        ReminderScheduler.cancelReminder(activity, id)
                        success = true
                    } catch (_: Exception) {
                    }
                }
                result.success(success)
            }

            "cancelAllReminders" -> {
                var success = false
                try {
                    // The stored reminders are loaded before the preferences key is removed,
                    // because their ids are needed to rebuild each PendingIntent.
                    val items = ReminderScheduler.loadReminders(activity)
                    val alarmManager = activity.getSystemService(AlarmManager::class.java)
                    items.forEach { item ->
                        val intent =
                            Intent(activity, ReminderReceiver::class.java).apply {
                                action = "ly.taboorak.app.REMINDER_${item.id}"
                                putExtra("reminder_id", item.id)
                                putExtra("reminder_title", item.title)
                                putExtra("reminder_body", item.body)
                                putExtra("reminder_channel", item.channel)
                            }
                        val pending =
                            PendingIntent.getBroadcast(
                                activity,
                                item.id,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            )
                        alarmManager?.cancel(pending)
                    }
                    // The stored list is removed only after every alarm cancel ran. If any step
                    // throws, the entry stays and the reply is false.
                    activity.getSharedPreferences("taboorak_reminders_v1", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .remove("items")
                        .apply()
                    success = true
                } catch (_: Exception) {
                }
                result.success(success)
            }

            "addCalendarEvent" -> {
                val title = call.argument<String>("title") ?: "موعد في طابورك"
                val desc = call.argument<String>("description") ?: ""
                val location = call.argument<String>("location") ?: ""
                // Without startMs the event starts now. Without endMs it lasts 30 minutes, for
                // example a start of 1,000,000 gives an end of 2,800,000.
                val startMs = call.argument<Number>("startMs")?.toLong() ?: System.currentTimeMillis()
                val endMs = call.argument<Number>("endMs")?.toLong() ?: (startMs + 30 * 60 * 1000)
                var success = false
                try {
                    val intent =
                        Intent(Intent.ACTION_INSERT).apply {
                            data = CalendarContract.Events.CONTENT_URI
                            putExtra(CalendarContract.Events.TITLE, title)
                            putExtra(CalendarContract.Events.DESCRIPTION, desc)
                            putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs)
                            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs)
                        }
                    // ACTION_INSERT opens the calendar's editor, so true means the editor was
                    // started, not that an event was saved.
                    activity.startActivity(intent)
                    success = true
                } catch (_: Exception) {
                }
                result.success(success)
            }

            "getCurrentLocation" -> {
                // The default is 8000 ms. The value is passed through NotificationHelper.clampLong
                // with bounds 1000 and 30000, and the activity receives result to answer.
                val timeoutMs = call.argument<Number>("timeoutMs")?.toLong() ?: 8000L
                activity.getCurrentLocation(
                    NotificationHelper.clampLong(timeoutMs, 1000L, 30000L),
                    result,
                )
            }

            "openGoogleMaps" -> {
                val lat = call.argument<Number>("lat")?.toDouble()
                val lng = call.argument<Number>("lng")?.toDouble()
                val query = call.argument<String>("query") ?: ""
                val navigate = call.argument<Boolean>("navigate") ?: false
                val encodedQuery = Uri.encode(query)
                // Navigation needs both coordinates. For example, navigate with lat 32.9 and lng
                // 13.2 gives google.navigation:q=32.9,13.2. Coordinates without navigate give a
                // geo pin labelled with the encoded query. A query alone gives geo:0,0?q=..., and
                // nothing at all gives the plain web maps URL.
                val uri =
                    when {
                        navigate && lat != null && lng != null -> Uri.parse("google.navigation:q=$lat,$lng")
                        lat != null && lng != null -> Uri.parse("geo:$lat,$lng?q=$lat,$lng($encodedQuery)")
                        !StringUtils.isBlankText(query) -> Uri.parse("geo:0,0?q=$encodedQuery")
                        else -> Uri.parse("https://www.google.com/maps")
                    }
                var opened = false
                try {
                    val mapIntent =
                        Intent(Intent.ACTION_VIEW, uri).apply {
                            // setPackage limits the intent to the maps app. When that app is
                            // missing, startActivity throws and the web fallback below is used.
                            setPackage("com.google.android.apps.maps")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    activity.startActivity(mapIntent)
                    opened = true
                } catch (_: Exception) {
                }
                if (!opened) {
                    // The fallback mirrors the choice above as web URLs. Unlike the first choice,
                    // it also builds a driving-directions URL when navigate is set with only a
                    // query.
                    val fallback =
                        when {
                            navigate && lat != null && lng != null ->
                                "https://www.google.com/maps/dir/?api=1&destination=$lat,$lng&travelmode=driving&dir_action=navigate"
                            navigate && !StringUtils.isBlankText(query) ->
                                "https://www.google.com/maps/dir/?api=1&destination=${Uri.encode(query)}&travelmode=driving&dir_action=navigate"
                            lat != null && lng != null -> "https://www.google.com/maps/search/?api=1&query=$lat,$lng"
                            else -> "https://www.google.com/maps/search/?api=1&query=${Uri.encode(query)}"
                        }
                    try {
                        val browserIntent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        activity.startActivity(browserIntent)
                        opened = true
                    } catch (_: Exception) {
                    }
                }
                // The reply is false only when both the maps app and the browser intent failed to
                // start.
                result.success(opened)
            }

            "startAudioRecording" -> {
                // Without the microphone permission this replies with an error instead of letting
                // MediaRecorder fail.
                if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                    result.error("PERMISSION_DENIED", "Microphone permission not granted", null)
                    return
                }

                // Any earlier recording is stopped before a new recorder is created, so only one
                // recorder is held on the activity at a time.
                activity.stopRecording()

                try {
                    val captureDir = File(activity.cacheDir, "captures").apply { mkdirs() }
                    // The millisecond timestamp in the file name keeps successive recordings in
                    // the captures cache folder apart.
                    val audioFile = File(captureDir, "audio_${System.currentTimeMillis()}.m4a")

                    val recorder =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            RecorderFactory.create(activity)
                        } else {
                            @Suppress("DEPRECATION")
                            MediaRecorder()
                        }
                    // Held on the activity from creation, so stopRecording releases it if a later
                    // step throws.
                    activity.recorder = recorder

                    // MediaRecorder needs this order: source, then output format, then encoder and
                    // its settings, then the output file, prepare and start. Reordering these
                    // calls throws IllegalStateException.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    recorder.setAudioSamplingRate(44100)
                    recorder.setAudioEncodingBitRate(96_000)
                    recorder.setOutputFile(audioFile.absolutePath)
                    recorder.prepare()
                    recorder.start()

                    // The path and start time are stored only after start() succeeded.
                    // stopAudioRecording relies on these and the recorder.
                    activity.recordingPath = audioFile.absolutePath
                    activity.recordingStartTime = System.currentTimeMillis()
                    result.success(audioFile.absolutePath)
                } catch (error: Exception) {
                    // On failure stopRecording runs again to clean up, and the caller gets
                    // RECORD_START_FAILED with the exception message.
                    activity.stopRecording()
                    result.error("RECORD_START_FAILED", error.message ?: "Failed to start recording", null)
                }
            }

            "stopAudioRecording" -> {
                val recorder = activity.recorder
                val path = activity.recordingPath
                // If no recording is active, the reply is null rather than an error.
                if (recorder == null || path == null) {
                    result.success(null)
                    return
                }

                // The duration is taken before stopping and is floored at 0, because the wall
                // clock can move backwards between start and stop.
                val duration =
                    (System.currentTimeMillis() - activity.recordingStartTime)
                        .coerceAtLeast(0L)
                try {
                    // stop() throws when nothing was captured, for example if stopped right after
                    // start. This is ignored and the empty-file check below handles it.
                    recorder.stop()
                } catch (_: Exception) {
                } finally {
                    // The recorder is released and the three activity fields are reset whether or
                    // not stop() threw, so a new recording can start afterwards.
                    runCatching { recorder.release() }
                    activity.recorder = null
                    activity.recordingPath = null
                    activity.recordingStartTime = 0L
                }

                val file = File(path)
                // A missing or zero-length file is deleted and reported as null, so callers never
                // get a path to an empty recording.
                if (!file.exists() || file.length() == 0L) {
                    runCatching { file.delete() }
                    result.success(null)
                    return
                }

                result.success(
                    mapOf(
                        "path" to path,
                        "durationMs" to duration,
                    ),
                )
            }

            "capturePhoto" -> {
                if (!activity.hasPermission(Manifest.permission.CAMERA)) {
                    result.error("PERMISSION_DENIED", "Camera permission not granted", null)
                    return
                }

                // The activity holds one captureCallback and captureFile slot, so a capture still
                // in flight answers BUSY.
                if (activity.captureCallback != null) {
                    result.error("BUSY", "Camera capture already in progress", null)
                    return
                }

                try {
                    val captureDir = File(activity.cacheDir, "captures").apply { mkdirs() }
                    val photoFile = File(captureDir, "cap_${System.currentTimeMillis()}.jpg")
                    // The authority string must match a FileProvider declared by the app, or
                    // getUriForFile throws and the catch replies CAPTURE_FAILED.
                    val uri =
                        FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.taboorak_fileprovider",
                            photoFile,
                        )
                    val captureIntent =
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                            putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            // The grant flags let the camera app write the photo into the content
                            // URI it is given.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }

                    // Without an app that handles the capture intent, this replies with an error
                    // before any state is stored.
                    if (captureIntent.resolveActivity(activity.packageManager) == null) {
                        result.error("NO_CAMERA_APP", "No camera app available", null)
                        return
                    }

                    // The callback and target file are stored before launching, and result is not
                    // answered here.
                    activity.captureCallback = result
                    activity.captureFile = photoFile
                    activity.startActivityForResult(captureIntent, 4202)
                } catch (error: Exception) {
                    // The slots are cleared on failure so a later capturePhoto is not blocked by
                    // BUSY.
                    activity.captureCallback = null
                    activity.captureFile = null
                    result.error("CAPTURE_FAILED", error.message ?: "Failed to launch camera", null)
                }
            }

            "shareText" -> {
                val text = call.argument<String>("text") ?: ""
                val subject = call.argument<String>("subject")
                var success = false
                // Blank text is rejected with false before any intent is built.
                if (StringUtils.isBlankText(text)) {
                    result.success(false)
                    return
                }
                try {
                    val send =
                        Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                            // The subject is added only when it is non-null and non-blank.
                            if (subject != null && !StringUtils.isBlankText(subject)) {
                                putExtra(Intent.EXTRA_SUBJECT, subject)
                            }
                        }
                    // The chooser wraps the send intent so the user picks the target app. Its
                    // title is an Arabic label.
                    activity.startActivity(Intent.createChooser(send, "مشاركة"))
                    success = true
                } catch (_: Exception) {
                }
                result.success(success)
            }

            "setSpeakerphoneOn" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                var success = false
                try {
                    val audioManager = activity.getSystemService(AudioManager::class.java)
                    if (audioManager != null) {
                        // Android 12 and later route calls through a chosen communication device
                        // instead of the deprecated speakerphone flag.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (enabled) {
                                val speaker =
                                    audioManager.availableCommunicationDevices
                                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                                if (speaker != null) {
                                    success = audioManager.setCommunicationDevice(speaker)
                                }
                            } else {
                                // Clearing the communication device returns routing to the default
                                // and always counts as success.
                                audioManager.clearCommunicationDevice()
                                success = true
                            }
                        } else {
                            @Suppress("DEPRECATION")
                            audioManager.isSpeakerphoneOn = enabled
                            success = true
                        }
                    }
                } catch (_: Exception) {
                }
                result.success(success)
            }

            "compressImage" -> {
                val bytes = call.argument<ByteArray>("bytes")
                // The maximum dimension defaults to 1200 and quality to 80. Each is passed through
                // NotificationHelper.clampInt with bounds 128..3200 and 30..95.
                val maxDim =
                    NotificationHelper.clampInt(
                        call.argument<Number>("maxDim")?.toInt() ?: 1200,
                        128,
                        3200,
                    )
                val quality =
                    NotificationHelper.clampInt(
                        call.argument<Number>("quality")?.toInt() ?: 80,
                        30,
                        95,
                    )
                // Null or empty input replies null without decoding anything.
                if (bytes == null || bytes.isEmpty()) {
                    result.success(null)
                    return
                }
                val out: ByteArray? =
                    try {
                        // The first decode reads only the dimensions, so no pixel memory is
                        // allocated for the full image.
                        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                        val w = opts.outWidth
                        val h = opts.outHeight
                        // Dimensions that are not positive mean the bytes were not a decodable
                        // image, and the reply is null.
                        if (w <= 0 || h <= 0) {
                            null
                        } else {
                            // The factor doubles while the long side divided by it exceeds twice
                            // maxDim. For example, a 4000x3000 image with maxDim 1200 stops at 2,
                            // because 4000/2 = 2000 is not above 2400.
                            val sampleSize = run {
                                val size = maxOf(w, h)
                                var s = 1
                                while (size / s > maxDim * 2) {
                                    s *= 2
                                }
                                s
                            }
                            val decodeOpts =
                                BitmapFactory.Options().apply {
                                    inSampleSize = sampleSize
                                    inPreferredConfig = Bitmap.Config.ARGB_8888
                                }
                            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
                            if (decoded == null) {
                                null
                            } else {
                                val width = decoded.width
                                val height = decoded.height
                                // The second step scales exactly. In the example above, a
                                // 2000x1500 decode gets scale 1200/2000 = 0.6 and becomes
                                // 1200x900.
                                val scale =
                                    if (maxOf(width, height) <= maxDim) {
                                        1f
                                    } else {
                                        maxDim.toFloat() / maxOf(width, height)
                                    }
                                val resized =
                                    if (scale < 1f) {
                                        // The minimum of 1 keeps an extreme aspect ratio from
                                        // rounding a side down to 0, which createScaledBitmap
                                        // rejects.
                                        val nw = (width * scale).roundToInt().coerceAtLeast(1)
                                        val nh = (height * scale).roundToInt().coerceAtLeast(1)
                                        val scaled = Bitmap.createScaledBitmap(decoded, nw, nh, true)
                                        // createScaledBitmap can return the same bitmap when the
                                        // size is unchanged, so the source is recycled only when a
                                        // new one was made.
                                        if (scaled != decoded) {
                                            decoded.recycle()
                                        }
                                        scaled
                                    } else {
                                        decoded
                                    }
                                val baos = ByteArrayOutputStream()
                                // The image is always re-encoded as JPEG, so transparency from a
                                // PNG source is not kept.
                                resized.compress(Bitmap.CompressFormat.JPEG, quality, baos)
                                resized.recycle()
                                baos.toByteArray()
                            }
                        }
                    } catch (_: Exception) {
                        null
                    }
                // null covers empty input, undecodable bytes and any exception. Otherwise the
                // reply is the JPEG bytes.
                result.success(out)
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
