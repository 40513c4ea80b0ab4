/*
 * Runs a VPN that captures only DNS traffic sent to one virtual resolver address and answers each
 * query itself. Blocked names get an NXDOMAIN reply, and all others are forwarded over
 * DNS-over-HTTPS, with the answer wrapped back into an IPv4/UDP packet. onStartCommand builds the
 * tunnel and starts one worker thread running loop, which reads packets, passes them to reply and
 * writes back the results. The static running flag and blockedCount can be read from outside;
 * blockedCount is seeded from the dnsAttempts preference and written back on each block.
 */
package mm.futurecode.slotrecovery;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class DnsFilterService extends VpnService {
    static volatile boolean running = false;
    static final AtomicLong blockedCount = new AtomicLong();
    /**
     * tun marks the current tunnel; a worker compares its own descriptor with it, so an old loop
     * stops once tun changes or is cleared.
     */
    private volatile ParcelFileDescriptor tun; private volatile Thread worker;
    @Override public int onStartCommand(Intent intent, int flags, int id) { if (worker != null) return START_NOT_STICKY; NotificationManager nm = getSystemService(NotificationManager.class); nm.createNotificationChannel(new NotificationChannel("filter", "ဘဝသစ် DNS", NotificationManager.IMPORTANCE_LOW)); Intent open = new Intent(this, MainActivity.class); PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE); Notification n = new Notification.Builder(this, "filter").setSmallIcon(android.R.drawable.ic_lock_idle_lock).setContentTitle("ဘဝသစ် DNS ပိတ်ဆို့ရေး").setContentText("ရွေးချယ်ထားသည့် domain များကို စစ်ဆေးနေသည်").setContentIntent(pi).build(); startForeground(1, n); try { tun = new Builder().setSession("ဘဝသစ် DNS").addAddress("10.73.0.1", 32).addDnsServer("10.73.0.2").addRoute("10.73.0.2", 32).allowFamily(OsConstants.AF_INET6).setBlocking(true).addDisallowedApplication(getPackageName()).establish(); if (tun == null) throw new IOException("VPN not authorized"); blockedCount.set(getSharedPreferences("rules", MODE_PRIVATE).getLong("dnsAttempts", 0)); running = true; ParcelFileDescriptor fd = tun; worker = new Thread(() -> loop(fd), "dns-filter"); worker.start(); } catch (Exception e) { stopSelf(); } return START_NOT_STICKY; }
    /**
     * Each blocking read returns one packet of at most 65535 bytes, and a null reply drops it. On
     * exit the worker calls stopSelf only if it still owns the current tunnel.
     */
    void loop(ParcelFileDescriptor fd) { try { FileInputStream in = new FileInputStream(fd.getFileDescriptor()); FileOutputStream out = new FileOutputStream(fd.getFileDescriptor()); byte[] p = new byte[65535]; while (running && tun == fd) { int n = in.read(p); if (n < 0) break; byte[] r = reply(p, n); if (r != null) out.write(r); } } catch (Exception ignored) {} finally { if (tun == fd) { running = false; stopSelf(); } } }

    // Parses an IPv4/UDP DNS query and builds the IPv4/UDP answer with source and destination swapped.
    byte[] reply(byte[] p, int n) { try { if (n < 28 || (p[0] & 0xf0) != 0x40 || p[9] != 17) return null; int ihl = (p[0] & 15) * 4; if (ihl < 20 || n < ihl + 8 || (u16(p, 6) & 0x3fff) != 0 || u16(p, ihl + 2) != 53) return null; int udp = u16(p, ihl + 4); if (udp < 8 || ihl + udp > n) return null; byte[] query = Arrays.copyOfRange(p, ihl + 8, ihl + udp); String host = DnsRules.name(query); if (host == null) return null; JSONArray a = new JSONArray(getSharedPreferences("rules", MODE_PRIVATE).getString("domains", "[]")); List<String> blocked = new ArrayList<>(); for (int i=0;i<a.length();i++) blocked.add(a.getString(i)); JSONArray w = new JSONArray(getSharedPreferences("rules", MODE_PRIVATE).getString("allow", "[]")); List<String> allowed = new ArrayList<>(); for (int i=0;i<w.length();i++) allowed.add(w.getString(i)); byte[] dns; if ((DomainDatabase.blocked(this, host) || DnsRules.blocked(host, blocked)) && !DnsRules.blocked(host, allowed)) { getSharedPreferences("rules", MODE_PRIVATE).edit().putLong("dnsAttempts", blockedCount.incrementAndGet()).apply(); dns = DnsRules.error(query, 3); } else try { dns = doh(query); } catch (Exception ignored) { dns = DnsRules.error(query, 2); } if (dns == null || dns.length > 65507) return null; byte[] r = new byte[28 + dns.length]; r[0] = 0x45; put(r, 2, r.length); r[8] = 64; r[9] = 17; System.arraycopy(p, 16, r, 12, 4); System.arraycopy(p, 12, r, 16, 4); put(r, 20, 53); put(r, 22, u16(p, ihl)); put(r, 24, 8 + dns.length); System.arraycopy(dns, 0, r, 28, dns.length); put(r, 10, checksum(r, 20)); return r; } catch (Exception ignored) { return null; } }
    /**
     * The resolver is the URL in rules doh, by default https://1.1.1.1/dns-query.
     * Posts the raw query with 3.5 s timeouts and no redirects. It throws if the body grows past
     * 4096 bytes, or if the answer is shorter than 12 bytes, has a different ID in bytes 0 and 1,
     * or lacks the QR bit; reply then answers SERVFAIL.
     */
    byte[] doh(byte[] query) throws Exception { HttpsURLConnection c = (HttpsURLConnection) new URL(getSharedPreferences("rules", MODE_PRIVATE).getString("doh", "https://1.1.1.1/dns-query")).openConnection(); try { c.setConnectTimeout(3500); c.setReadTimeout(3500); c.setInstanceFollowRedirects(false); c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/dns-message"); c.setRequestProperty("Accept", "application/dns-message"); c.setDoOutput(true); try (OutputStream o = c.getOutputStream()) { o.write(query); } if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("DNS upstream error"); try (InputStream i = c.getInputStream()) { ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[2048]; int n; while ((n = i.read(buf)) != -1) { b.write(buf, 0, n); if (b.size() > 4096) throw new IOException("response too large"); } byte[] r = b.toByteArray(); if (r.length < 12 || r[0] != query[0] || r[1] != query[1] || (r[2] & 0x80) == 0) throw new IOException("invalid DNS response"); return r; } } finally { c.disconnect(); } }
    /**
     * Reads a big-endian 16-bit value, so bytes 0x00 0x35 give 53.
     */
    static int u16(byte[] p, int x) { return ((p[x] & 255) << 8) | (p[x + 1] & 255); }
    /**
     * Writes the low 16 bits big-endian and drops any higher bits.
     */
    static void put(byte[] p, int x, int v) { p[x] = (byte) (v >> 8); p[x + 1] = (byte) v; }
    /**
     * One's-complement sum of 16-bit words with carries folded back in; len must be even. A sum of
     * 0x12345 folds to 0x2346 and returns 0xDCB9.
     */
    static int checksum(byte[] p, int len) { long s = 0; for (int i = 0; i < len; i += 2) s += u16(p, i); while ((s >> 16) > 0) s = (s & 65535) + (s >> 16); return (int) ~s & 65535; }
    /**
     * tun is cleared before closing, so the worker's ownership check fails and it does not call
     * stopSelf again; closing the descriptor also ends its blocking read.
     */
    @Override public void onDestroy() { running = false; ParcelFileDescriptor old = tun; tun = null; if (old != null) try { old.close(); } catch (Exception ignored) {} if (worker != null) worker.interrupt(); worker = null; stopForeground(true); super.onDestroy(); }
    /**
     * When the system revokes the VPN, stopSelf leads to onDestroy, which tears down the tunnel.
     */
    @Override public void onRevoke() { stopSelf(); }
}
