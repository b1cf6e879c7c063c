// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.21.1): keeps a literal text or a translation key and its arguments as they are.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;
import org.jetbrains.annotations.Nullable;

public class MutableComponent implements Component {
    @Nullable
    private final String text;
    @Nullable
    private final String key;
    private final Object[] args;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** Like the game with no language entry for the key: a translatable shows its key. */
    @Override
    public String getString() {
        return text != null ? text : key;
    }

    /** A literal's text; a translatable's key, followed by its arguments in brackets when it has any. */
    @Override
    public String toString() {
        if (text != null) return text;
        if (args.length == 0) return key;
        return key + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ", "[", "]"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key) && Arrays.equals(args, c.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args));
    }
}
