// Host-only part of the stand-in: what crossed the network during one tick, printed as one line per route.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * note counts repeats of each item per route, keeping first-seen order; flush prints a count only
 * above one, then clears.
 */
public final class Traffic {
    private static final Map<String, Map<String, Integer>> ROUTES = new LinkedHashMap<>();

    private Traffic() {
    }

    public static synchronized void note(String route, String what) {
        ROUTES.computeIfAbsent(route, r -> new LinkedHashMap<>()).merge(what, 1, Integer::sum);
    }

    public static synchronized void flush() {
        for (var route : ROUTES.entrySet()) {
            StringBuilder sb = new StringBuilder(route.getKey()).append(": ");
            boolean first = true;
            for (var e : route.getValue().entrySet()) {
                if (!first) sb.append(", ");
                first = false;
                if (e.getValue() > 1) sb.append(e.getValue()).append(' ');
                sb.append(e.getKey());
            }
            Out.line(sb.toString());
        }
        ROUTES.clear();
    }
}
