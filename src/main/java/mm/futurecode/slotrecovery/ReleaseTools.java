/*
 * Runs the app's release features: an optional Firebase announcement topic, the daily reminder
 * notification, and a self-update flow. check fetches a small JSON metadata file over HTTPS on a
 * background thread. If the metadata advertises a newer versionCode, check notifies and shows a
 * dialog, and the dialog's button calls download. download streams the APK, verifies its SHA-256,
 * package, version and signers, and only then hands it to the system installer. The static busy
 * flag is shared by both threads, so only one update job runs at a time.
 */
package mm.futurecode.slotrecovery;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ReleaseTools {
    private static final String TOPIC = "new_life_announcements";
    private static final String UPDATE_URL = "https://updates.example/apps/new-life/update.json";
    /**
     * Set by the first check in the process, so later automatic checks are skipped and only manual
     * ones run until the process restarts.
     */
    static boolean checked;
    /**
     * Shared by check and download. A compareAndSet that fails drops the request instead of
     * queueing it, and each worker clears the flag in its finally block.
     */
    static final AtomicBoolean busy = new AtomicBoolean();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("release_tools", Context.MODE_PRIVATE);
    }

    static void topic(Context context) {
        try {
            // Firebase is reached only through reflection, so this works whether or not the
            // messaging library is present; any failure, including its absence, is ignored.
            Class<?> firebase = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Object instance = firebase.getMethod("getInstance").invoke(null);
            // announcements defaults to false, so without an explicit opt-in the device is
            // unsubscribed from the topic.
            boolean enabled = prefs(context).getBoolean("announcements", false);
            if (enabled) firebase.getMethod("setAutoInitEnabled", boolean.class).invoke(instance, true);
            firebase.getMethod(enabled ? "subscribeToTopic" : "unsubscribeFromTopic", String.class)
                    .invoke(instance, TOPIC);
        } catch (Exception ignored) {
        }
    }

    static void notify(Context context, String channel, int id, String title, String text) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Returns silently when the user has turned notifications off, so callers get no
            // error.
            if (!manager.areNotificationsEnabled()) return;
            // The channel id doubles as its visible name. Recreating an existing channel keeps the
            // user's settings for it, so calling this for every notification is harmless.
            manager.createNotificationChannel(new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
            // The notification id is also the request code, so notifications with different ids
            // keep separate PendingIntents.
            PendingIntent open = PendingIntent.getActivity(context, id,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // VISIBILITY_PRIVATE together with the public version means the lock screen shows only
            // the title, never the text.
            Notification.Builder b = new Notification.Builder(context, channel)
                    .setSmallIcon(android.R.drawable.ic_menu_today)
                    .setContentTitle(title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(new Notification.Builder(context, channel)
                            .setSmallIcon(android.R.drawable.ic_menu_today)
                            .setContentTitle("New Life").build())
                    .setAutoCancel(true)
                    .setContentIntent(open);
            manager.notify(id, b.build());
        } catch (SecurityException security) {
        }
    }

    /**
     * Each of the four flags defaults to true, so a fresh install gets all four lines. They are
     * joined with newlines into one notification with id 7, which replaces the previous one, and
     * nothing is posted when every flag is off.
     */
    static void daily(Context context) {
        SharedPreferences p = prefs(context);
        ArrayList<String> lines = new ArrayList<>();
        if (p.getBoolean("motivation", true))
            lines.add("ယနေ့အတွက် လုပ်နိုင်မည့် အလုပ်သေးသေးလေးတစ်ခု ရွေးပါ။");
        if (p.getBoolean("health", true))
            lines.add("အနားယူချိန်၊ အိပ်စက်ချိန်နှင့် ယုံကြည်ရသူထံ အကူအညီတောင်းရန် သတိရပါ။");
        if (p.getBoolean("savings", true))
            lines.add("စုငွေနှင့် အကြွေးမှတ်တမ်းကို သုံးသပ်ပါ။");
        if (p.getBoolean("milestones", true))
            lines.add("သင့် ရည်မှန်းချက်မှတ်တိုင်ကို ပြန်ကြည့်ပါ။");
        if (!lines.isEmpty()) notify(context, "Daily recovery", 7, "New Life", String.join("\n", lines));
    }

    /**
     * Returns an open connection only on HTTP 200, and the caller must read it and disconnect.
     * Non-HTTPS URLs and URLs carrying user info are refused before any connection is made.
     */
    static HttpURLConnection conn(String value) throws Exception {
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("HTTPS only");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx answer fails the 200 test below instead of reaching
        // another host.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        // getResponseCode sends the request, so the timeouts above apply from here on.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP");
        }
        return c;
    }

    static long version(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 the full long version code is used; older releases only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    static void msg(MainActivity activity, String text) {
        // Posts the toast to the UI thread so worker threads can call this, and drops it if the
        // activity is already going away.
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed())
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        });
    }

    static void check(MainActivity activity, boolean manual) {
        // The subscription is refreshed on every call, even when the check itself is skipped
        // below.
        topic(activity);
        if (!manual && checked) return;
        // checked is set before the busy test, so an automatic call that loses to a running job is
        // not retried in this process.
        checked = true;
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                HttpURLConnection c = conn(UPDATE_URL);
                JSONObject o;
                try (InputStream stream = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096]; int read;
                    while ((read = stream.read(chunk)) != -1) {
                        out.write(chunk, 0, read);
                        // The size test runs after each write. Sixteen full 4096-byte chunks reach
                        // exactly 65,536 and pass, but a seventeenth reaches 69,632 and throws.
                        if (out.size() > 65536) throw new IOException("size");
                    }
                    o = new JSONObject(out.toString("UTF-8"));
                } finally { c.disconnect(); }
                long remote = o.getLong("versionCode");
                // When nothing newer is available, only a manual check tells the user, and the
                // remaining fields are never validated.
                if (remote <= version(activity)) {
                    if (manual) msg(activity, "နောက်ဆုံး Version ဖြစ်ပါသည်။");
                    return;
                }
                // Before anything is shown, the metadata must name this package, carry a 64-digit
                // hex SHA-256 and give an HTTPS APK URL; any mismatch ends in the catch below.
                if (!activity.getPackageName().equals(o.getString("packageName")) ||
                    !o.getString("sha256").matches("[a-fA-F0-9]{64}") ||
                    !"https".equals(Uri.parse(o.getString("apkUrl")).getScheme())) throw new IOException("metadata");
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || !activity.unlocked) return;
                    // notified holds the highest version already announced, so a notification goes
                    // out once per remote version while the dialog still appears on every check.
                    if (prefs(activity).getLong("notified", 0) < remote) {
                        notify(activity, "App updates", 83, "New Life Update",
                                "Version အသစ် ရရှိပါပြီ။");
                        prefs(activity).edit().putLong("notified", remote).apply();
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Update ရရှိပါပြီ")
                            .setMessage("Version " + o.optString("versionName", String.valueOf(remote)))
                            .setPositiveButton("Update", (d, w) -> download(activity, o))
                            .setNegativeButton("နောက်မှ", null).show();
                });
            } catch (Exception e) {
                // Automatic checks fail silently; only a manual check shows a toast.
                if (manual) msg(activity, "Update စစ်ဆေး၍ မရပါ။");
            } finally { busy.set(false); }
        }).start();
    }

    static void download(MainActivity activity, JSONObject o) {
        // Without install permission the user is sent to this app's unknown-sources settings and
        // must retry, and busy is never taken on this path.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Android တွင် App Update ထည့်သွင်းခွင့် ပြုပါ။ ထို့နောက် ပြန်စမ်းပါ။")
                    .setPositiveButton("Settings", (d, w) -> activity.startActivity(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName()))))
                    .setNegativeButton("နောက်မှ", null).show();
            return;
        }
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            // incoming.apk only ever holds unverified bytes and becomes verified-update.apk only
            // after every check passes.
            File incoming = new File(activity.getCacheDir(), "incoming.apk");
            File verified = new File(activity.getCacheDir(), "verified-update.apk");
            try {
                HttpURLConnection c = conn(o.getString("apkUrl"));
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(incoming)) {
                    byte[] buffer = new byte[65536]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // The limit is tested before writing, so at most 104,857,600 bytes reach
                        // the file and the digest.
                        if (total > 100L * 1024 * 1024) throw new IOException("size");
                        out.write(buffer, 0, read);
                        md.update(buffer, 0, read);
                    }
                } finally { c.disconnect(); }
                StringBuilder hex = new StringBuilder();
                // Each byte is masked to 0–255 and printed as two lowercase hex digits, for
                // example -1 becomes ff; the comparison ignores case because the metadata pattern
                // allows uppercase.
                for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
                if (!hex.toString().equalsIgnoreCase(o.getString("sha256"))) throw new IOException("hash");

                // The downloaded APK must be this package, newer, and signed by the same signers as the installed app.
                PackageManager pm = activity.getPackageManager();
                // The certificate flag differs by API level, and the signer arrays below are read
                // from the matching field.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES :
                        PackageManager.GET_SIGNATURES;
                PackageInfo archive = pm.getPackageArchiveInfo(incoming.getAbsolutePath(), flags);
                PackageInfo current = pm.getPackageInfo(activity.getPackageName(), flags);
                if (archive == null || !activity.getPackageName().equals(archive.packageName))
                    throw new IOException("package");
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
                // The archive must be newer than the installed app and carry exactly the
                // versionCode the metadata promised.
                if (code <= version(activity) || code != o.getLong("versionCode")) throw new IOException("version");
                Signature[] newSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        archive.signingInfo.getApkContentsSigners() : archive.signatures;
                Signature[] currentSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        current.signingInfo.getApkContentsSigners() : current.signatures;
                // Signers are compared as sets, so order is ignored but every signer must match; a
                // missing or empty list fails.
                if (newSignatures == null || currentSignatures == null || newSignatures.length == 0 ||
                    !new HashSet<>(Arrays.asList(newSignatures)).equals(
                    new HashSet<>(Arrays.asList(currentSignatures)))) throw new IOException("signature");

                // An earlier verified file is removed before the rename, and if it cannot be
                // deleted the update is abandoned.
                if (verified.exists() && !verified.delete()) throw new IOException("delete");
                if (!incoming.renameTo(verified)) throw new IOException("rename");
                activity.runOnUiThread(() -> {
                    // The installer opens only while the activity is alive and unlocked; otherwise
                    // the verified file stays in the cache.
                    if (activity.isFinishing() || activity.isDestroyed() || !activity.unlocked) return;
                    try {
                        // The installer is given a content URI under this package's .updates
                        // authority with a read grant, not a file path.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/apk"),
                                        "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (Exception e) { msg(activity, "Install ဖွင့်မရပါ။"); }
                });
            } catch (Exception e) {
                // Every failure, from network to signature, ends in this same toast.
                msg(activity, "Update ဖိုင် သို့မဟုတ် လက်မှတ် မကိုက်ညီပါ။");
            } finally {
                // After a successful rename incoming no longer exists, so this only removes
                // unverified leftovers.
                incoming.delete();
                busy.set(false);
            }
        }).start();
    }
}
