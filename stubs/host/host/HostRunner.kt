/*
 * Stand-in for the Flutter engine and the app's Dart side, which are not part of this project. It
 * launches MainActivity under Robolectric and reads the lines of the file that the system property
 * host.calls names, echoing each after "> ":
 *   <channel> <method> [json arguments]   a call on the "app" or "general" channel; a string
 *                                         "@<path>" in the arguments is sent as that file's bytes
 *   !grant | !deny                        answers the pending permission dialog
 *   !photo | !photo cancel                the camera app saves a picture or is cancelled
 *   !alarm                                the next scheduled alarm fires
 *   !location <lat> <lng>                 the device gets a location fix
 *   !biometric on|off|success|cancel      enrols a fingerprint, removes it, or answers the prompt
 *   !wait <ms>                            lets time pass on the main thread
 * Each answer is printed as "success: <json>", "error <code>: <message>" or "notImplemented",
 * followed by what the app asked of the device: activities started, notifications posted or
 * cancelled, alarms set and permission dialogs shown. The simulated device has a settings app, a
 * calendar, a browser, a share sheet and a camera, but no maps app.
 */
package host

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.provider.MediaStore
import android.provider.Settings
import java.io.File
import ly.taboorak.app.MainActivity
import ly.taboorak.app.ReminderReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import unnamed.MethodResult
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HostRunner {
    @Test
    fun run() {
        val host = Host { println(it) }
        File(System.getProperty("host.calls")).forEachLine {
            println("> $it")
            host.line(it)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val outcome = JUnitCore.runClasses(HostRunner::class.java)
            outcome.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (outcome.wasSuccessful()) 0 else 1)
        }
    }
}

class Host(private val print: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    private val notifications = HashMap<Int, android.app.Notification>()
    private val alarms = ArrayList<Any>()
    private var captureIntent: Intent? = null
    private var permissionIntent: Intent? = null

    init {
        val settings = "com.android.settings"
        install(settings, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package")
        install(settings, Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        install(settings, Settings.ACTION_SECURITY_SETTINGS)
        install(settings, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        install("com.android.calendar", Intent.ACTION_INSERT, "content")
        install("com.android.browser", Intent.ACTION_VIEW, "https")
        install("android", Intent.ACTION_CHOOSER)
        install("com.android.camera", MediaStore.ACTION_IMAGE_CAPTURE)
        install(app.packageManager.permissionControllerPackageName, PackageManager.ACTION_REQUEST_PERMISSIONS)
        shadowOf(app).checkActivities(true)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        report()
    }

    private fun install(pkg: String, action: String, scheme: String? = null) {
        val component = ComponentName(pkg, "$pkg.${action.substringAfterLast('.')}")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        val filter = IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        scheme?.let { filter.addDataScheme(it) }
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    /** Sends one call and returns its answer, or null if none came yet. */
    fun call(channel: String, method: String, arguments: Any? = null): String? {
        var answer: String? = null
        val result = object : MethodResult {
            override fun success(value: Any?) = answer("success: ${json(value)}")

            override fun error(code: String, message: String?, details: Any?) = answer("error $code: $message")

            override fun notImplemented() = answer("notImplemented")

            fun answer(text: String) {
                answer = text
                print(text)
            }
        }
        activity.channel(channel).invoke(method, arguments, result)
        report()
        return answer
    }

    fun line(text: String) {
        val words = text.trim().split(Regex("\\s+"), limit = 3)
        when (words[0]) {
            "" -> return
            "!grant", "!deny" -> answerPermissions(words[0] == "!grant")
            "!photo" -> takePhoto(words.getOrNull(1) != "cancel")
            "!alarm" -> fireAlarm()
            "!location" -> locate(words[1].toDouble(), words[2].toDouble())
            "!biometric" -> biometric(words[1])
            "!wait" -> ShadowLooper.idleMainLooper(words[1].toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
            else -> {
                call(words[0], words.getOrElse(1) { "" }, words.getOrNull(2)?.let { arguments(JSONObject(it)) })
                return
            }
        }
        report()
    }

    /** Answers the system's permission dialog, as the permission controller does, through the activity's result. */
    fun answerPermissions(grant: Boolean) {
        val intent = permissionIntent ?: return
        permissionIntent = null
        val permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: return
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val state = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { state })
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, answer)
    }

    fun takePhoto(saved: Boolean) {
        val intent = captureIntent ?: return
        captureIntent = null
        if (saved) activity.captureFile?.writeBytes(byteArrayOf(-1, -40, -1, -39))
        shadowOf(activity).receiveResult(intent, if (saved) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    fun fireAlarm() {
        val manager = app.getSystemService(AlarmManager::class.java)
        val alarm = shadowOf(manager).peekNextScheduledAlarm() ?: return
        val operation = alarm.operation ?: return
        manager.cancel(operation)
        ReminderReceiver().onReceive(app, shadowOf(operation).savedIntent)
    }

    fun locate(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }

    fun biometric(word: String) {
        when (word) {
            "on", "off" -> Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
                .setCanAuthenticate(word == "on")
            "success" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            else -> ShadowBiometricPrompt.cancelCurrentSession()
        }
    }

    /** Prints what the app asked of the device since the last report. */
    private fun report() {
        ShadowLooper.idleMainLooper()
        val shadow = shadowOf(activity)
        generateSequence { shadow.nextStartedActivity }.forEach { intent ->
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                permissionIntent = intent
                val request = shadow.lastRequestedPermission
                print("permission dialog ${request?.requestCode}: ${request?.requestedPermissions?.joinToString()}")
                return@forEach
            }
            if (intent.action == MediaStore.ACTION_IMAGE_CAPTURE) captureIntent = intent
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            print("started: ${intent.toUri(0)}" + (inner?.let { " with ${it.toUri(0)}" } ?: ""))
        }
        val active = app.getSystemService(NotificationManager::class.java).activeNotifications.associateBy { it.id }
        active.forEach { (id, posted) ->
            if (notifications[id] !== posted.notification) {
                val extras = posted.notification.extras
                print("notification $id posted on ${posted.notification.channelId}: " +
                    "${extras.getCharSequence("android.title")} / ${extras.getCharSequence("android.text")}")
            }
        }
        (notifications.keys - active.keys).forEach { print("notification $it cancelled") }
        notifications.clear()
        active.forEach { (id, posted) -> notifications[id] = posted.notification }
        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        scheduled.filter { alarm -> alarms.none { it === alarm } }.forEach {
            print("alarm set for ${it.triggerAtMs}: ${shadowOf(it.operation).savedIntent.action}")
        }
        alarms.clear()
        alarms.addAll(scheduled)
    }

    private fun arguments(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { arguments(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { arguments(value.get(it)) }
        JSONObject.NULL -> null
        is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
        else -> value
    }

    private fun json(value: Any?): String = when (value) {
        is ByteArray -> File.createTempFile("answer", ".bin").apply { writeBytes(value) }
            .let { "\"${it.path}\" (${value.size} bytes)" }
        is String -> JSONObject.quote(value)
        else -> JSONObject.wrap(value)?.toString() ?: "null"
    }
}
