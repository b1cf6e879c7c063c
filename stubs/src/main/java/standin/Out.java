// Host-only part of the stand-in: every line the host shows (what a player or an operator would see) goes through here.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {
    private static final List<String> LINES = new ArrayList<>();
    public static boolean echo = true;

    private Out() {
    }

    public static synchronized void line(String text) {
        LINES.add(text);
        if (echo) System.out.println(text);
    }

    /** Returns the lines shown since the last call and forgets them. */
    public static synchronized List<String> take() {
        List<String> copy = new ArrayList<>(LINES);
        LINES.clear();
        return copy;
    }
}
