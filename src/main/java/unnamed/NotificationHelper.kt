/*
 * Notification channels, reminder alarms and small shared helpers. setUp makes the app ready to
 * post by creating its channels; scheduleReminder sets an alarm whose broadcast ReminderReceiver
 * turns into a notification, and stores the reminder through ReminderScheduler. The parcel
 * helpers write numbered fields, each behind a header of its id and its length in bytes.
 */
package unnamed

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcel
import java.util.Collections
import ly.taboorak.app.ReminderReceiver

object NotificationHelper {
    fun setUp(activity: Activity) = createChannels(activity)

    /**
     * Creates the channels the app posts on; creating an existing channel again changes nothing.
     */
    @JvmStatic
    fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel("appointment_reminders", "تذكير المواعيد", NotificationManager.IMPORTANCE_HIGH),
        )
        manager.createNotificationChannel(
            NotificationChannel(NotificationBuilders.QUEUE_CHANNEL, "الطابور", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /**
     * Sets an exact alarm at triggerAtMs, or an inexact one where exact alarms are not allowed,
     * and stores the reminder; false when scheduling throws.
     */
    fun scheduleReminder(
        context: Context,
        id: Int,
        triggerAtMs: Long,
        title: String,
        body: String,
        channelId: String,
    ): Boolean =
        try {
            val intent =
                Intent(context, ReminderReceiver::class.java).apply {
                    action = "ly.taboorak.app.REMINDER_$id"
                    putExtra("reminder_id", id)
                    putExtra("reminder_title", title)
                    putExtra("reminder_body", body)
                    putExtra("reminder_channel", channelId)
                }
            val pending =
                PendingIntent.getBroadcast(
                    context,
                    id,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            val alarmManager = context.getSystemService(AlarmManager::class.java)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pending)
            } else {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pending)
            }
            ReminderScheduler.saveReminder(context, ReminderScheduler.Reminder(id, title, body, channelId))
            true
        } catch (_: Exception) {
            false
        }

    fun clampLong(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)

    fun clampInt(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic
    fun <T> singletonList(item: T): List<T> = Collections.singletonList(item)

    /**
     * Writes the header of field id with a zero length and returns where the field's data starts.
     */
    @JvmStatic
    fun beginHeader(parcel: Parcel, id: Int): Int {
        parcel.writeInt(id)
        parcel.writeInt(0)
        return parcel.dataPosition()
    }

    /**
     * Fills in the length of the field whose data starts at start, now that it is written.
     */
    @JvmStatic
    fun finishHeader(parcel: Parcel, start: Int) {
        val end = parcel.dataPosition()
        parcel.setDataPosition(start - 4)
        parcel.writeInt(end - start)
        parcel.setDataPosition(end)
    }

    @JvmStatic
    fun writeString(parcel: Parcel, id: Int, value: String?) {
        val start = beginHeader(parcel, id)
        parcel.writeString(value)
        finishHeader(parcel, start)
    }
}

object NotificationBuilders {
    const val QUEUE_CHANNEL = "queue_updates"

    /**
     * A builder on the queue notifications' channel.
     */
    fun create(activity: Activity): Notification.Builder = newBuilder(activity, QUEUE_CHANNEL)

    @JvmStatic
    fun newBuilder(context: Context, channelId: String): Notification.Builder = Notification.Builder(context, channelId)
}
