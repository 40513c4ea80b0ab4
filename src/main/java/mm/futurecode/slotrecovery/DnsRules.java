/*
 * Static helpers for raw DNS messages and hostnames. They pull the question name out of a query,
 * normalize hosts and suffix-match them against rule lists, and build error replies.
 */
package mm.futurecode.slotrecovery;

import java.net.IDN;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public final class DnsRules {
    public static String name(byte[] m) { if (m.length < 17 || m[4] != 0 || m[5] != 1) return null; StringBuilder s = new StringBuilder(); int i = 12; while (i < m.length) { int n = m[i++] & 255; if (n == 0) return i + 4 <= m.length ? s.toString().toLowerCase(Locale.ROOT) : null; if (n > 63 || i + n > m.length || s.length() + n > 253) return null; if (s.length() != 0) s.append('.'); for (int j = 0; j < n; j++) { int c = m[i++] & 255; if (c < 33 || c > 126) return null; s.append((char) c); } } return null; }
    /**
     * Returns null for anything that cannot become a lowercase ASCII name with at least one dot,
     * is made only of digits and dots, or has a label that breaks letter-digit-hyphen rules.
     */
    public static String normalize(String h) { if (h == null) return null; h = h.trim().toLowerCase(Locale.ROOT); if (h.endsWith(".")) h = h.substring(0, h.length() - 1); try { h = IDN.toASCII(h, IDN.USE_STD3_ASCII_RULES); } catch (Exception e) { return null; } if (h.length() > 253 || !h.contains(".") || h.matches("[0-9.]+")) return null; for (String p : h.split("\\.", -1)) if (!p.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) return null; return h; }
    /**
     * The dot prefix makes rule example.com match a.example.com but not badexample.com; invalid
     * rules are skipped, and an invalid host matches nothing.
     */
    public static boolean blocked(String h, Collection<String> r) { h = normalize(h); if (h == null) return false; for (String x : r) { String d = normalize(x); if (d != null && (h.equals(d) || h.endsWith("." + d))) return true; } return false; }
    // Builds a header-and-question-only response carrying the given RCODE.
    public static byte[] error(byte[] m, int code) { int i = 12; while (i < m.length) { int n = m[i++] & 255; if (n == 0) break; if (n > 63 || (i += n) > m.length) return null; } if (i + 4 > m.length) return null; byte[] r = Arrays.copyOf(m, i + 4); r[2] = (byte) (0x80 | (m[2] & 1)); r[3] = (byte) (0x80 | code); Arrays.fill(r, 6, 12, (byte) 0); return r; }
}
