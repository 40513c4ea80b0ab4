package mm.futurecode.slotrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;

    @Before public void setUp() { Host.keystore(); Host.noon(); app = RuntimeEnvironment.getApplication(); }

    @Test public void opensUnlockedSavesSettingsAndStartsTheFilter() throws Exception {
        SecureStore.save(app, "day 12");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(a.unlocked);
        assertEquals("day 12", a.notes.getText().toString());

        a.from.setText("22:00");
        a.to.setText("6:30");
        a.packages.setText("com.casino.slots\n\n com.poker ");
        a.domains.setText("casino.example");
        a.reminder.setText("20:15");
        a.flags[0].setChecked(true);
        a.notes.setText("day 13");
        Host.click(a, "Save");
        SharedPreferences rules = app.getSharedPreferences("rules", Context.MODE_PRIVATE);
        assertEquals(1320, rules.getInt("from", 0));
        assertEquals(390, rules.getInt("to", 0));
        assertEquals("[\"com.casino.slots\",\"com.poker\"]", rules.getString("packages", null));
        assertEquals("[\"casino.example\"]", rules.getString("domains", null));
        assertEquals("[]", rules.getString("allow", null));
        assertTrue(rules.getBoolean("appEnabled", false));
        assertEquals(1215, app.getSharedPreferences("secure", Context.MODE_PRIVATE).getInt("reminder", 0));
        assertTrue(ReleaseTools.prefs(app).getBoolean("announcements", false));
        assertEquals("day 13", SecureStore.load(app));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        a.from.setText("25:00");
        a.packages.setText("com.other");
        Host.click(a, "Save");
        assertEquals("Times are HH:MM", ShadowToast.getTextOfLatestToast());
        assertEquals(1320, rules.getInt("from", 0));
        assertEquals("[\"com.casino.slots\",\"com.poker\"]", rules.getString("packages", null));

        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        Host.click(a, "DNS filter");
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(consent, asked);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals(DnsFilterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
