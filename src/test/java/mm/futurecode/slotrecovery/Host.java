/*
 * What the device gives the app's tests: the keystore stand-in, a local time near noon (so the
 * daily windows and reminder hours below are fixed), and clicks on the main screen's buttons.
 */
package mm.futurecode.slotrecovery;

import android.view.View;
import android.widget.Button;

import java.security.Security;
import java.util.Locale;
import java.util.TimeZone;

import mm.futurecode.slotrecovery.stubs.AndroidKeyStoreStub;

final class Host {
    static void keystore() { Security.addProvider(new AndroidKeyStoreStub()); }

    static void noon() {
        int offset = 720 - (int) (System.currentTimeMillis() / 60000 % 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    static void click(MainActivity activity, String label) {
        for (int i = 0; i < activity.list.getChildCount(); i++) {
            View v = activity.list.getChildAt(i);
            if (v instanceof Button && label.equals(((Button) v).getText().toString())) { v.performClick(); return; }
        }
        throw new AssertionError("no button " + label);
    }
}
