/*
 * Robolectric tests for the daily reminder and the announcements opt-in. They write settings
 * straight into shared preferences, call ReminderReceiver or ReleaseTools, and then read the
 * shadowed AlarmManager and NotificationManager or the in-memory FirebaseMessaging. The alarm
 * tests check that at most one alarm is armed, at the next due minute, and that it is re-armed
 * after boot and after it fires. The notification test checks that the preference switches decide
 * which lines the notification has.
 */
package mm.futurecode.slotrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    Application app;
    ShadowAlarmManager alarms;
    ShadowNotificationManager notifications;

    @Before public void setUp() {
        // The expected trigger times below, 20:15 today and 07:00 tomorrow, hold only while the
        // clock reads between 07:00 and 20:15.
        Host.noon();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    void reminder(int minutes) {
        // apply() updates the in-memory preferences at once, so schedule, called next, already
        // sees the new minute of day.
        app.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putInt("reminder", minutes).apply();
        ReminderReceiver.schedule(app);
    }

    /** The epoch second of a minute of the day, days from today; the local time is about noon. */
    static long seconds(int days, int minutes) {
        // getInstance keeps the current milliseconds, which the division by 1000 drops. For
        // example, seconds(1, 420) gives tomorrow at 07:00:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test public void scheduleArmsOneAlarmAtTheNextReminderTime() {
        reminder(20 * 60 + 30);
        // Scheduling again replaces the 20:30 alarm rather than adding a second one.
        reminder(20 * 60 + 15);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(seconds(0, 20 * 60 + 15), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
        // By noon 07:00 has passed, so the alarm moves to tomorrow.
        reminder(7 * 60);
        assertEquals(seconds(1, 7 * 60), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
        // Each of 21:00, 06:59 and -1 must leave no alarm at all. The value is the failure
        // message.
        for (int outside : new int[]{21 * 60, 6 * 60 + 59, -1}) {
            reminder(outside);
            assertTrue(String.valueOf(outside), alarms.getScheduledAlarms().isEmpty());
        }
    }

    @Test public void bootRearmsAndTheAlarmPostsTheChosenLines() {
        app.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().putInt("reminder", 20 * 60).apply();
        // Boot only re-arms the alarm from the stored minute and posts nothing.
        new ReminderReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, notifications.size());
        assertEquals(1, alarms.getScheduledAlarms().size());

        ReleaseTools.prefs(app).edit().putBoolean("health", false).putBoolean("savings", false).apply();
        // An explicit intent stands for the alarm firing. With health and savings off, two lines
        // remain, and one alarm is still armed afterwards.
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        String text = notifications.getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertEquals(2, text.split("\n").length);
        assertTrue(text.contains("ယနေ့အတွက်"));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Clearing first makes the zero below show that nothing new was posted.
        app.getSystemService(NotificationManager.class).cancelAll();
        ReleaseTools.prefs(app).edit().putBoolean("motivation", false).putBoolean("milestones", false).apply();
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        assertEquals(0, notifications.size());
    }

    @Test public void announcementsTopicFollowsTheOptIn() {
        FirebaseMessaging firebase = FirebaseMessaging.getInstance();
        ReleaseTools.prefs(app).edit().putBoolean("announcements", true).apply();
        ReleaseTools.topic(app);
        assertTrue(firebase.topics.contains("new_life_announcements"));
        assertTrue(firebase.autoInit);
        ReleaseTools.prefs(app).edit().putBoolean("announcements", false).apply();
        ReleaseTools.topic(app);
        assertFalse(firebase.topics.contains("new_life_announcements"));
    }
}
