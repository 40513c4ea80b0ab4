package mm.futurecode.slotrecovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mm.futurecode.slotrecovery.stubs.ShadowVpnBuilder;
import mm.futurecode.slotrecovery.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DnsFilterServiceTest {
    Application app;

    @Before public void setUp() throws Exception {
        StubServer.ensure();
        app = RuntimeEnvironment.getApplication();
        DnsFilterService.blockedCount.set(0);
        app.getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putString("doh", "https://localhost/dns-query").apply();
    }

    /** The DNS message of an A query for name, with ID 0x1234 and recursion desired. */
    static byte[] dns(String name) {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.writeBytes(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) { d.write(label.length()); d.writeBytes(label.getBytes(StandardCharsets.US_ASCII)); }
        d.writeBytes(new byte[]{0, 0, 1, 0, 1});
        return d.toByteArray();
    }

    /** That query in IPv4/UDP from 10.73.0.1:40000 to the virtual resolver 10.73.0.2:53. */
    static byte[] packet(String name) {
        byte[] dns = dns(name), p = new byte[28 + dns.length];
        p[0] = 0x45; DnsFilterService.put(p, 2, p.length); p[8] = 64; p[9] = 17;
        System.arraycopy(new byte[]{10, 73, 0, 1, 10, 73, 0, 2}, 0, p, 12, 8);
        DnsFilterService.put(p, 20, 40000); DnsFilterService.put(p, 22, 53); DnsFilterService.put(p, 24, 8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        DnsFilterService.put(p, 10, DnsFilterService.checksum(p, 20));
        return p;
    }

    void rules(String key, String... domains) { app.getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putString(key, new JSONArray(Arrays.asList(domains)).toString()).apply(); }

    long attempts() { return app.getSharedPreferences("rules", Context.MODE_PRIVATE).getLong("dnsAttempts", 0); }

    @Test public void tunnelAnswersListedDomainWithNxdomain() throws Exception {
        byte[] query = packet("www.Bet365.com");
        ShadowVpnBuilder.packet = query;
        Robolectric.buildService(DnsFilterService.class, new Intent(app, DnsFilterService.class)).create().startCommand(0, 1);
        byte[] tun = Files.readAllBytes(ShadowVpnBuilder.file.toPath());
        for (int i = 0; i < 100 && tun.length == query.length; i++) { Thread.sleep(50); tun = Files.readAllBytes(ShadowVpnBuilder.file.toPath()); }
        byte[] r = Arrays.copyOfRange(tun, query.length, tun.length);
        assertEquals(3, r[31] & 15);
        assertArrayEquals(Arrays.copyOfRange(query, 16, 20), Arrays.copyOfRange(r, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(query, 12, 16), Arrays.copyOfRange(r, 16, 20));
        assertEquals(53, DnsFilterService.u16(r, 20));
        assertEquals(40000, DnsFilterService.u16(r, 22));
        assertEquals(r.length, DnsFilterService.u16(r, 2));
        assertEquals(0, DnsFilterService.checksum(r, 20));
        assertEquals(1, attempts());
    }

    @Test public void replyFollowsUserRulesAndTheResolver() {
        DnsFilterService service = Robolectric.setupService(DnsFilterService.class);
        byte[] query = packet("updates.example");
        rules("domains", "updates.example");
        byte[] blocked = service.reply(query, query.length);
        assertEquals(3, blocked[31] & 15);
        assertEquals(1, attempts());

        rules("allow", "Updates.Example.");
        byte[] forwarded = service.reply(query, query.length);
        assertEquals(0, forwarded[31] & 15);
        assertEquals(1, forwarded[35]);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, Arrays.copyOfRange(forwarded, forwarded.length - 4, forwarded.length));
        assertEquals(forwarded.length - 20, DnsFilterService.u16(forwarded, 24));
        assertEquals(0, DnsFilterService.checksum(forwarded, 20));
        assertEquals(1, attempts());

        app.getSharedPreferences("rules", Context.MODE_PRIVATE).edit().putString("doh", "https://localhost:1/dns-query").apply();
        assertEquals(2, service.reply(query, query.length)[31] & 15);

        byte[] tcp = packet("updates.example");
        tcp[9] = 6;
        assertNull(service.reply(tcp, tcp.length));
        assertNull(service.reply(query, 27));
    }

    @Test public void dnsRules() {
        assertEquals("www.bet365.com", DnsRules.name(dns("www.Bet365.com")));
        assertNull(DnsRules.name(Arrays.copyOf(dns("www.bet365.com"), 20)));
        assertEquals("example.com", DnsRules.normalize(" Example.COM. "));
        assertEquals("xn--mgbh0fb.example", DnsRules.normalize("مثال.example"));
        for (String bad : new String[]{"localhost", "10.73.0.2", "bad_label.com", "-a.com", null}) assertNull(bad, DnsRules.normalize(bad));
        List<String> rules = Arrays.asList("not a rule", "Example.com");
        assertTrue(DnsRules.blocked("a.b.example.com", rules));
        assertTrue(DnsRules.blocked("EXAMPLE.com", rules));
        assertFalse(DnsRules.blocked("badexample.com", rules));
        assertFalse(DnsRules.blocked("example.org", rules));
        byte[] e = DnsRules.error(dns("example.com"), 2);
        assertEquals(dns("example.com").length, e.length);
        assertEquals((byte) 0x81, e[2]);
        assertEquals((byte) 0x82, e[3]);
        assertNull(DnsRules.error(Arrays.copyOf(dns("example.com"), 14), 2));
    }
}
