/*
 * Loads the blocklist.txt asset once into an unmodifiable set of exact names and checks a host and
 * each of its parent domains against it.
 */
package mm.futurecode.slotrecovery;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class DomainDatabase {
    /**
     * Null until the first successful load; an IOException returns an empty set without caching
     * it, so the next call tries again.
     */
    private static Set<String> domains;
    static synchronized Set<String> load(Context context) {
        if (domains != null) return domains;
        Set<String> set = new HashSet<>();
        // Non-empty lines are stored exactly as read, with no trimming or lowercasing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("blocklist.txt"), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) if (!line.isEmpty()) set.add(line);
        } catch (IOException e) {
            return Collections.emptySet();
        }
        return domains = Collections.unmodifiableSet(set);
    }
    // Checks the host and each parent domain that still contains a dot.
    static boolean blocked(Context context, String host) {
        Set<String> blocked = load(context);
        // a.b.example.com checks itself, then b.example.com, then example.com, and stops before
        // com because a bare label is never checked.
        for (String h = host; h.contains("."); h = h.substring(h.indexOf('.') + 1)) if (blocked.contains(h)) return true;
        return false;
    }
}
