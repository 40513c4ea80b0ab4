package mm.futurecode.slotrecovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

import mm.futurecode.slotrecovery.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReleaseToolsTest {
    static final File WWW = new File("target/www/apps/new-life");
    Application app;
    MainActivity activity;

    @Before public void setUp() throws Exception {
        Host.keystore();
        StubServer.ensure();
        app = RuntimeEnvironment.getApplication();
        // The installed app is signed with the key that signed new-life.apk.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub.p12")) { keys.load(in, "changeit".toCharArray()); }
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(new Signature[]{new Signature(keys.getCertificate("stub").getEncoded())});
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settle();
        ReleaseTools.checked = false;
    }

    /** Publishes update.json for an APK under WWW, with its real SHA-256 unless another is given. */
    static void publish(long versionCode, String packageName, String apk, String sha256) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(WWW, apk).toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b));
        Files.write(new File(WWW, "update.json").toPath(), new JSONObject().put("versionCode", versionCode).put("versionName", "2.0")
                .put("packageName", packageName).put("sha256", sha256 != null ? sha256 : hex.toString())
                .put("apkUrl", "https://updates.example/apps/new-life/" + apk).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the update worker, then runs what it posted to the main thread. */
    static void settle() throws Exception {
        for (int i = 0; i < 600 && ReleaseTools.busy.get(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    void update() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(); // runs the click, which starts the download
        settle();
    }

    File verified() { return new File(app.getCacheDir(), "verified-update.apk"); }

    @Test public void newerVersionIsNotifiedOnceDownloadedVerifiedAndInstalled() throws Exception {
        publish(2, app.getPackageName(), "new-life.apk", null);
        open();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("New Life Update", shadowOf(notifications).getNotification(83).extras.getString("android.title"));
        assertEquals("Version 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        notifications.cancelAll();
        Host.click(activity, "Check for updates");
        settle();
        assertEquals(0, shadowOf(notifications).size());
        update();
        Intent install = shadowOf(activity).getNextStartedActivity();
        Uri uri = Uri.parse("content://mm.futurecode.slotrecovery.updates/apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(uri, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(WWW, "new-life.apk").toPath()), in.readAllBytes());
        }
    }

    @Test public void refusedUpdatesLeaveNoVerifiedFile() throws Exception {
        publish(1, app.getPackageName(), "new-life.apk", null);
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Host.click(activity, "Check for updates");
        settle();
        assertEquals("နောက်ဆုံး Version ဖြစ်ပါသည်။", ShadowToast.getTextOfLatestToast());

        publish(2, "com.example.other", "new-life.apk", null);
        Host.click(activity, "Check for updates");
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Update စစ်ဆေး၍ မရပါ။", ShadowToast.getTextOfLatestToast());

        for (String[] bad : new String[][]{{"new-life.apk", "00".repeat(32)}, {"other.apk", null}}) {
            publish(2, app.getPackageName(), bad[0], bad[1]);
            ShadowToast.reset();
            Host.click(activity, "Check for updates");
            settle();
            update();
            assertEquals(bad[0], "Update ဖိုင် သို့မဟုတ် လက်မှတ် မကိုက်ညီပါ။", ShadowToast.getTextOfLatestToast());
            assertFalse(verified().exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        Host.click(activity, "Check for updates");
        settle();
        update();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, open.getAction());
        assertEquals("package:" + app.getPackageName(), open.getDataString());
        assertFalse(verified().exists());
    }
}
