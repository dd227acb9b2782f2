/*
 * Broadcast receiver that turns a reminder intent into a posted notification. It reads the id,
 * title, body and channel from extras, falling back to defaults when absent. It drops the stored
 * reminder, makes sure the channels exist, and then builds a notification that opens the app's
 * launch activity when tapped.
 */
package ly.taboorak.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.NotificationBuilders;
import unnamed.NotificationHelper;
import unnamed.ReminderScheduler;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
 public void onReceive(Context context, Intent intent) {
        // The id is both the notification id and the PendingIntent request code, so 4501 is used
        // when the extra is missing.
        int notificationId = intent.getIntExtra("reminder_id", 4501);
        String title = intent.getStringExtra("reminder_title");
        if (title == null) title = "تذكير موعد طابورك";
        String body = intent.getStringExtra("reminder_body");
        if (body == null) body = "";
        String channelId = intent.getStringExtra("reminder_channel");
        if (channelId == null) channelId = "appointment_reminders";

        // The reminder is removed before the notification is posted, so it goes even if posting
        // fails below.
        ReminderScheduler.removeReminder(context, notificationId);

        try {
            // Channels are created before building, because on API 26+ a notification on a missing
            // channel is not shown.
            NotificationHelper.createChannels(context);
            NotificationManager manager =
                    context.getSystemService(NotificationManager.class);
            if (manager != null) {
                // Intent to open the app when the notification is tapped
                Intent openIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                PendingIntent pendingIntent = null;
                // If the package has no launch activity, the notification is posted without a tap
                // action.
                if (openIntent != null) {
                    openIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
                    // Using the notification id as the request code gives each reminder its own
                    // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one that already
                    // exists.
                    pendingIntent = PendingIntent.getActivity(
                            context, notificationId, openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE
                    );
                }

                Notification.Builder builder;
                // Channel-aware builders exist only from API 26; older builders have no channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = NotificationBuilders.newBuilder(context, channelId);
                } else {
                    builder = new Notification.Builder(context);
                }

                builder.setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setAutoCancel(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);

                if (pendingIntent != null) {
                    builder.setContentIntent(pendingIntent);
                }

                // Posting again with the same id replaces the earlier notification rather than
                // adding a second one.
                manager.notify(notificationId, builder.build());
            }
        } catch (Exception e) {
        }
    }
}
