/*
 * Decides whether a package may be blocked, refusing anything the device needs to stay usable. It
 * rejects by name first, then by system install flags. It also rejects the default dialer and any
 * app that handles the home or dial intents.
 */
package mm.futurecode.slotrecovery;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telecom.TelecomManager;

import java.util.Arrays;

final class SafeApps {
    static boolean canBlock(Context context, String packageName) {
        if (packageName == null || packageName.equals(context.getPackageName()) ||
                packageName.equals("android") || packageName.startsWith("com.android.systemui") ||
                packageName.equals("com.android.settings") || packageName.contains("emergency") ||
                packageName.contains("permissioncontroller") ||
                packageName.contains("packageinstaller")) return false;
        try {
            PackageManager pm = context.getPackageManager();
            // An unknown package throws here, and the catch turns that, like any other failure,
            // into false.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // Preinstalled system apps, including updated ones, are never blockable.
            if ((info.flags & (ApplicationInfo.FLAG_SYSTEM |
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) return false;
            TelecomManager telecom = context.getSystemService(TelecomManager.class);
            if (telecom != null && packageName.equals(telecom.getDefaultDialerPackage())) return false;
            // Launchers and dialers must stay reachable.
            for (Intent check : Arrays.asList(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))) {
                for (ResolveInfo resolved : pm.queryIntentActivities(check, 0)) {
                    if (resolved.activityInfo.packageName.equals(packageName)) return false;
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
