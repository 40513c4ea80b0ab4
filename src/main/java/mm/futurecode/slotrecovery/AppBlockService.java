/*
 * Sends the user to the home screen and reopens MainActivity in recovery mode when a listed app's
 * window comes to the front during the configured daily window. Every setting is read fresh from
 * the "rules" shared preferences on each event: appEnabled, from, to, packages (a JSON array of
 * package names) and the appAttempts counter, which this service increments.
 */
package mm.futurecode.slotrecovery;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import java.util.Calendar;

import org.json.JSONArray;

public class AppBlockService extends AccessibilityService {
    /**
     * Elapsed-realtime of the last block, used for a 500 ms debounce; zero means nothing has been
     * blocked yet.
     */
    long last = 0;
    @Override public void onInterrupt() {}
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String pkg = event.getPackageName().toString();
        // Packages that SafeApps.canBlock rejects are never acted on, and an unset appEnabled
        // counts as enabled.
        if (!SafeApps.canBlock(this, pkg) || !getSharedPreferences("rules", MODE_PRIVATE).getBoolean("appEnabled", true)) return;
        int f = getSharedPreferences("rules", MODE_PRIVATE).getInt("from", 0);
        int t = getSharedPreferences("rules", MODE_PRIVATE).getInt("to", 0);
        Calendar calendar = Calendar.getInstance();
        // Minutes since local midnight, 0 to 1439, in the same unit as from and to; 22:30 gives
        // 1350.
        int m = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Equal bounds mean the whole day; a window with from > to wraps past midnight.
        boolean inWindow = f == t || (f < t ? m >= f && m < t : m >= f || m < t);
        // With from 1320 and to 360, the window wraps past midnight: m 1350 passes m >= f, while m
        // 600 fails both tests and returns here.
        if (!inWindow) return;
        try {
            // Malformed JSON throws and is swallowed below, so nothing is blocked.
            JSONArray a = new JSONArray(getSharedPreferences("rules", MODE_PRIVATE).getString("packages", "[]"));
            for (int i = 0; i < a.length(); i++) if (pkg.equals(a.getString(i))) {
                // Debounce repeated window events for the same launch.
                if (SystemClock.elapsedRealtime() - last > 500) {
                    last = SystemClock.elapsedRealtime();
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    getSharedPreferences("rules", MODE_PRIVATE).edit().putLong("appAttempts", getSharedPreferences("rules", MODE_PRIVATE).getLong("appAttempts", 0) + 1).apply();
                    // A failed activity start is ignored so the toast still shows.
                    try { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("recovery", true)); } catch (Exception ignored) {}
                    Toast.makeText(this, "ဘဝသစ် — ယနေ့ ဆုံးဖြတ်ချက်ကို ထိန်းထားပါ", Toast.LENGTH_SHORT).show();
                }
                // Returns on the first matching package even when the debounce skipped the block.
                return;
            }
        } catch (Exception ignored) {}
    }
}
