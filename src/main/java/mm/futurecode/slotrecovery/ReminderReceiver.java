/*
 * Delivers a once-a-day reminder at a minute of the day the user chose, stored as reminder in the
 * secure preferences file. schedule arms a single alarm for the next occurrence. onReceive posts
 * the notification through ReleaseTools.daily and then rearms, while a boot broadcast only rearms.
 */
package mm.futurecode.slotrecovery;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {
    static void schedule(Context context) {
        SharedPreferences p = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
        // Minutes since midnight; -1 means reminders are off.
        int minutes = p.getInt("reminder", -1);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 7,
                new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Any earlier alarm is cancelled first, so changing the time or turning reminders off
        // leaves at most one pending.
        manager.cancel(pi);
        // Reminders are only scheduled between 07:00 and 21:00.
        if (minutes < 7 * 60 || minutes >= 21 * 60) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 0);
        // For example, 1230 gives 20:30 today, or 20:30 tomorrow if that time has already passed.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        // The alarm fires only once, which is why onReceive calls schedule again.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With reminders off nothing is rescheduled, so the alarm chain stops here.
        if (context.getSharedPreferences("secure", Context.MODE_PRIVATE).getInt("reminder", -1) < 0) return;
        // Alarms are cleared by a reboot, so the boot broadcast skips the notification and only
        // re-arms.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // The hour is checked again because an idle-allowed alarm may arrive late.
            if (hour >= 7 && hour < 21) {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                manager.createNotificationChannel(new NotificationChannel("daily", "New Life",
                        NotificationManager.IMPORTANCE_DEFAULT));
                try {
                    ReleaseTools.daily(context);
                } catch (SecurityException permission) {}
            }
        }
        schedule(context);
    }
}
