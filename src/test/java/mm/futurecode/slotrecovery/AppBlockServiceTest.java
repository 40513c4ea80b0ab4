package mm.futurecode.slotrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppBlockServiceTest {
    Application app;
    AppBlockService service;

    @Before public void setUp() {
        Host.noon();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(AppBlockService.class);
        install("com.casino.slots", 0);
        install("com.launcher", 0);
        install("com.vendor.system", ApplicationInfo.FLAG_SYSTEM);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    void install(String name, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    /** Rules as the main screen saves them; the local time is about 12:00 (720). */
    void rules(boolean enabled, int from, int to, String... packages) {
        app.getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putBoolean("appEnabled", enabled).putInt("from", from).putInt("to", to)
                .putString("packages", new JSONArray(Arrays.asList(packages)).toString()).apply();
    }

    boolean opens(String name) {
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(name);
        long before = app.getSharedPreferences("rules", Context.MODE_PRIVATE).getLong("appAttempts", 0);
        service.onAccessibilityEvent(e);
        return app.getSharedPreferences("rules", Context.MODE_PRIVATE).getLong("appAttempts", 0) > before;
    }

    @Test public void listedAppInTheWindowIsSentHome() {
        rules(true, 660, 780, "com.casino.slots");
        assertTrue(opens("com.casino.slots"));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
        assertEquals(1, app.getSharedPreferences("rules", Context.MODE_PRIVATE).getLong("appAttempts", 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("recovery", false));
        assertEquals("ဘဝသစ် — ယနေ့ ဆုံးဖြတ်ချက်ကို ထိန်းထားပါ", ShadowToast.getTextOfLatestToast());
    }

    @Test public void nothingIsBlockedOutsideTheRules() {
        rules(true, 780, 840, "com.casino.slots");
        assertFalse("after the window", opens("com.casino.slots"));
        rules(true, 1320, 360, "com.casino.slots");
        assertFalse("window past midnight", opens("com.casino.slots"));
        rules(false, 660, 780, "com.casino.slots");
        assertFalse("app blocking off", opens("com.casino.slots"));
        rules(true, 660, 780, "com.other", "com.vendor.system", "com.launcher", app.getPackageName());
        assertFalse("not listed", opens("com.casino.slots"));
        assertFalse("system app", opens("com.vendor.system"));
        assertFalse("launcher", opens("com.launcher"));
        assertFalse("this app", opens(app.getPackageName()));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }
}
