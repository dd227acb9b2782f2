/*
 * Robolectric tests that drive MainActivity through a Host, calling its channels by name. Each
 * call comes back as text such as "success: true", "error CODE: message" or "notImplemented", or
 * null while the answer is still pending. Every line the host reports is appended to seen,
 * including later answers, started intents, posted notifications and set alarms. Deferred answers
 * are therefore checked with seen.last() and side effects with saw. Scripted lines such as
 * "!biometric success" or "!photo" supply the device events that complete pending calls. The
 * reminder tests also read the real store and Robolectric's shadow AlarmManager.
 */
package ly.taboorak.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlarmManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import host.Host
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import unnamed.MethodResult
import unnamed.ReminderScheduler

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Filled in report order by the callback handed to each new Host, so seen.last() is the newest
     * line.
     */
    private val seen = ArrayList<String>()
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host { seen += it }
    }

    /**
     * Passes when any reported line contains text; on failure the message is the whole log, one
     * line per report.
     */
    private fun saw(text: String) = assertTrue(seen.joinToString("\n"), seen.any { text in it })

    private fun general(method: String, arguments: Any? = null) = host.call("general", method, arguments)

    private fun stored() = ReminderScheduler.loadReminders(host.app).map { it.id }

    /**
     * Alarms still scheduled on the app's shadow AlarmManager; a fired or cancelled reminder no
     * longer counts here.
     */
    private fun alarms() = shadowOf(host.app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun startAnswersOnBothChannels() {
        // Each method answers only on its own channel; the same name on the other channel gets
        // notImplemented.
        assertEquals("success: \"robolectric\"", host.call("app", "getManufacturer"))
        assertTrue(general("getDeviceInfo")!!.contains("\"sdkInt\":35"))
        assertEquals("notImplemented", general("getManufacturer"))
        assertEquals("notImplemented", host.call("app", "getDeviceInfo"))
    }

    @Test
    fun queueNotifications() {
        assertEquals("success: true", host.call("app", "openAppNotificationSettings"))
        saw("action=android.settings.APP_NOTIFICATION_SETTINGS;")
        saw("S.android.provider.extra.APP_PACKAGE=ly.taboorak.app;")
        host.call("app", "showOngoingQueueNotification", mapOf("title" to "Queue", "body" to "Third"))
        // The ongoing queue notification uses id 4101.
        saw("notification 4101 posted on queue_updates: Queue / Third")
        host.call("app", "cancelOngoingQueueNotification")
        saw("notification 4101 cancelled")
        host.call("app", "showQueueAlertNotification", mapOf("title" to "Now", "body" to "Go"))
        saw("notification 4102 posted on queue_updates: Now / Go")
        // An "id" argument overrides the alert's default 4102; with no title a default title is
        // posted, and with no body an empty body.
        host.call("app", "showQueueAlertNotification", mapOf("id" to 9L))
        saw("notification 9 posted on queue_updates: تنبيه الطابور / ")
    }

    @Test
    fun remindersAreScheduledFiredAndCancelled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        for (id in listOf(7, 8, 9)) {
            // triggerAtMs is 5000 times the id, so the alarms fall at 35000, 40000 and 45000.
            assertEquals("success: true", general("scheduleReminder", mapOf("id" to id, "triggerAtMs" to 5000L * id, "title" to "T$id")))
        }
        saw("alarm set for 35000: ly.taboorak.app.REMINDER_7")
        assertEquals(listOf(7, 8, 9), stored())
        // A window length of 0 marks the exact alarm, since exact alarms are allowed here.
        assertEquals(0L, alarms().first().windowLengthMs)
        // Firing reminder 7 posts notification 7 with its title and drops 7 from the store,
        // leaving [8, 9].
        host.fireAlarm()
        assertEquals("T7", shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java))
            .getNotification(7).extras.getString("android.title"))
        assertEquals(listOf(8, 9), stored())
        // Both a missing id and id 0 are answered false.
        assertEquals("success: false", general("cancelReminder"))
        assertEquals("success: false", general("cancelReminder", mapOf("id" to 0)))
        assertEquals("success: true", general("cancelReminder", mapOf("id" to 8)))
        assertEquals(listOf(9), stored())
        // 7 has fired and 8 is cancelled, so only 9's alarm is left.
        assertEquals(1, alarms().size)
        assertEquals("success: true", general("cancelAllReminders"))
        assertEquals(emptyList<Int>(), stored())
        assertEquals(0, alarms().size)
    }

    @Test
    fun reminderStoreReplacesAndRemovesById() {
        assertEquals(emptyList<Int>(), stored())
        ReminderScheduler.saveReminder(host.app, ReminderScheduler.Reminder(1, "a", "", "c"))
        ReminderScheduler.saveReminder(host.app, ReminderScheduler.Reminder(2, "b", "", "c"))
        // Saving id 1 again removes the old 1 and appends the new one, so the order becomes 2 then
        // 1, titles "b" then "new".
        ReminderScheduler.saveReminder(host.app, ReminderScheduler.Reminder(1, "new", "", "c"))
        assertEquals(listOf("b", "new"), ReminderScheduler.loadReminders(host.app).map { it.title })
        ReminderScheduler.removeReminder(host.app, 2)
        assertEquals(listOf(1), stored())
    }

    @Test
    fun reminderFallsBackToInexactAlarm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals("success: true", general("scheduleReminder", mapOf("id" to 3, "triggerAtMs" to 1000L)))
        // With exact alarms denied, the inexact path is taken; the test expects window length -1
        // for it, where the exact alarm above had 0.
        assertEquals(1000L to -1L, alarms().single().run { triggerAtMs to windowLengthMs })
        assertEquals(listOf(3), stored())
    }

    @Test
    fun biometrics() {
        // While biometrics are off, each call answers false at once; once on, authenticate pends
        // until a scripted outcome arrives. Success then answers true, and cancel answers false.
        host.biometric("off")
        assertEquals("success: false", general("canAuthenticateBiometric"))
        assertTrue(general("getBiometricStatus")!!.contains("\"available\":false"))
        assertEquals("success: false", general("authenticateBiometric"))
        host.biometric("on")
        assertEquals("success: true", general("canAuthenticateBiometric"))
        assertNull(general("authenticateBiometric"))
        host.line("!biometric success")
        assertEquals("success: true", seen.last())
        assertNull(general("authenticateBiometric"))
        host.line("!biometric cancel")
        assertEquals("success: false", seen.last())
    }

    @Test
    fun settingsScreensCalendarMapsAndShare() {
        assertEquals("success: true", general("openAppSettings"))
        saw("package:ly.taboorak.app#Intent;action=android.settings.APPLICATION_DETAILS_SETTINGS;")
        assertEquals("success: true", general("openSecuritySettings"))
        saw("action=android.settings.SECURITY_SETTINGS;")
        assertEquals("success: true", general("openBatterySettings"))
        saw("action=android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS;")
        // The expected endTime is 2800000, that is 1000000 for startMs plus 1800000 when no end is
        // given.
        assertEquals("success: true", general("addCalendarEvent", mapOf("title" to "Visit", "startMs" to 1000000L)))
        saw("content://com.android.calendar/events#Intent;action=android.intent.action.INSERT;")
        saw("l.endTime=2800000;")
        assertEquals("success: true", general("openGoogleMaps", mapOf("query" to "Tripoli")))
        saw("started: https://www.google.com/maps/search/?api=1&query=Tripoli#Intent;")
        // Whitespace-only text is refused with false before any share intent starts.
        assertEquals("success: false", general("shareText", mapOf("text" to "  ")))
        assertEquals("success: true", general("shareText", mapOf("text" to "Hi", "subject" to "S")))
        saw("with #Intent;action=android.intent.action.SEND;type=text/plain;")
        assertEquals("success: true", general("setSpeakerphoneOn", mapOf("enabled" to false)))
    }

    @Test
    fun permissionsAreCheckedAndRequestedOnce() {
        // An unknown name is an error for checkPermission. For requestPermissions, a list with
        // only unknown names answers an empty map at once.
        assertEquals("error INVALID_PERMISSION: Unsupported permission", general("checkPermission", mapOf("permission" to "x")))
        assertEquals("success: false", general("checkPermission", mapOf("permission" to CAMERA)))
        assertEquals("success: {}", general("requestPermissions", mapOf("permissions" to listOf("x"))))
        // Duplicates and unknown names are dropped, so dialog 4201 asks for CAMERA alone; a second
        // request while it is open answers BUSY.
        assertNull(general("requestPermissions", mapOf("permissions" to listOf(CAMERA, "x", CAMERA))))
        saw("permission dialog 4201: $CAMERA")
        assertEquals("error BUSY: Permission request already in progress", general("requestPermissions", mapOf("permissions" to listOf(RECORD_AUDIO))))
        host.answerPermissions(true)
        assertEquals("success: {\"$CAMERA\":true}", seen.last())
        assertNull(general("requestPermissions", mapOf("permissions" to listOf(CAMERA, RECORD_AUDIO))))
        host.answerPermissions(false)
        // CAMERA, granted by the first dialog, still answers true though this dialog is denied.
        assertEquals("success: {\"$CAMERA\":true,\"$RECORD_AUDIO\":false}", seen.last())
    }

    @Test
    fun locationAnswersTheFix() {
        assertEquals("error PERMISSION_DENIED: Location permission not granted", general("getCurrentLocation"))
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION)
        // Once fine location is granted, the call pends until the host supplies a fix; the wait
        // lets that fix reach the answer.
        assertNull(general("getCurrentLocation", mapOf("timeoutMs" to 5000)))
        host.locate(32.88, 13.19)
        host.line("!wait 10")
        assertTrue(seen.last(), seen.last().startsWith("success: {\"lat\":32.88,\"lng\":13.19,"))
    }

    @Test
    fun recordingAndPhoto() {
        assertEquals("error PERMISSION_DENIED: Microphone permission not granted", general("startAudioRecording"))
        assertEquals("error PERMISSION_DENIED: Camera permission not granted", general("capturePhoto"))
        shadowOf(host.app).grantPermissions(RECORD_AUDIO, CAMERA)
        // Recording answers the output path, ending in .m4a; stopping answers null.
        assertTrue(general("startAudioRecording")!!.endsWith(".m4a\""))
        assertEquals("success: null", general("stopAudioRecording"))
        assertNull(general("capturePhoto"))
        saw("action=android.media.action.IMAGE_CAPTURE;")
        // A second capture while one is pending answers BUSY. "!photo" then answers a
        // cap_<digits>.jpg path, and a cancelled capture answers null.
        assertEquals("error BUSY: Camera capture already in progress", general("capturePhoto"))
        host.line("!photo")
        assertTrue(seen.last(), seen.last().matches(Regex("success: \".*cap_\\d+\\.jpg\"")))
        assertNull(general("capturePhoto"))
        host.line("!photo cancel")
        assertEquals("success: null", seen.last())
    }

    @Test
    fun compressImageScalesToJpeg() {
        // A 400 by 200 PNG; with maxDim 10 the test expects 128 by 64, so the 2:1 ratio is kept.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        var answer: Any? = "none"
        // Keeps the raw answer object, so the returned bytes can be inspected rather than the
        // host's text.
        val result = object : MethodResult {
            override fun success(value: Any?) { answer = value }
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }
        host.activity.channel("general").invoke("compressImage", mapOf("bytes" to png.toByteArray(), "maxDim" to 10), result)
        val jpeg = answer as ByteArray
        // -1, -40 are the bytes 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(listOf(-1, -40), jpeg.take(2).map { it.toInt() })
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        assertEquals(128 to 64, options.outWidth to options.outHeight)
        // Empty bytes answer success with null.
        host.activity.channel("general").invoke("compressImage", mapOf("bytes" to ByteArray(0)), result)
        assertNull(answer)
    }
}
