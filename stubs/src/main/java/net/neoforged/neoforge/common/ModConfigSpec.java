// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (NeoForge 21.1): a small working config spec on the real night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation") // night-config 3.8 deprecates valueMap(); the mod reads it too
public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfigSpec");
    private final UnmodifiableConfig values;
    private final Map<List<String>, String> levelComments;
    private final List<ConfigValue<?>> allValues;
    @Nullable
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(Config values, Map<List<String>, String> levelComments, List<ConfigValue<?>> allValues) {
        this.values = values.unmodifiable();
        this.levelComments = levelComments;
        this.allValues = allValues;
        allValues.forEach(v -> v.spec = this);
    }

    /** The spec tree: tables are sub-configs, leaves are the {@link ConfigValue} objects, in definition order. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** Drops every value's cached read so the next get() reads the loaded config again. */
    public void afterReload() {
        allValues.forEach(v -> v.cached = null);
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        this.loadedConfig = config;
        afterReload();
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return correct(values, config, new ArrayList<>(), true) == 0;
    }

    @Override
    public int correct(CommentedConfig config) {
        return correct(values, config, new ArrayList<>(), false);
    }

    // Walks one table level. Dry run: returns 1 at the first difference (value, missing/extra key or comment).
    // Real run: fixes values (counted) and comments (not counted), removes keys the spec lacks.
    private int correct(UnmodifiableConfig spec, UnmodifiableCommentedConfig config, List<String> path, boolean dry) {
        int count = 0;
        for (Map.Entry<String, Object> e : spec.valueMap().entrySet()) {
            String key = e.getKey();
            List<String> keyPath = List.of(key);
            Object present = config.valueMap().get(key);
            path.add(key);
            String comment;
            if (e.getValue() instanceof UnmodifiableConfig table) {
                UnmodifiableCommentedConfig sub;
                if (present instanceof UnmodifiableCommentedConfig existing && (dry || existing instanceof CommentedConfig)) {
                    sub = existing;
                } else {
                    if (dry) return 1;
                    CommentedConfig created = ((CommentedConfig) config).createSubConfig();
                    ((CommentedConfig) config).set(keyPath, created);
                    LOGGER.warn("Config table {} was {}, replaced", String.join(".", path), present == null ? "missing" : "not a table");
                    sub = created;
                    count++;
                }
                count += correct(table, sub, path, dry);
                if (dry && count > 0) return count;
                comment = levelComments.get(path);
            } else {
                ConfigValue<?> value = (ConfigValue<?>) e.getValue();
                if (!value.test(present)) {
                    if (dry) return 1;
                    Object fixed = value.correct(present);
                    ((CommentedConfig) config).set(keyPath, fixed);
                    LOGGER.warn("Config key {} was corrected from {} to {}", String.join(".", path), present, fixed);
                    count++;
                }
                comment = value.comment;
            }
            if (!sameComment(config.getComment(keyPath), comment)) {
                if (dry) return 1;
                if (comment == null || comment.isEmpty()) ((CommentedConfig) config).removeComment(keyPath);
                else ((CommentedConfig) config).setComment(keyPath, comment);
            }
            path.remove(path.size() - 1);
        }
        for (String key : new ArrayList<>(config.valueMap().keySet())) {
            if (spec.valueMap().containsKey(key)) continue;
            if (dry) return 1;
            ((CommentedConfig) config).remove(List.of(key));
            LOGGER.warn("Config key {} is not in the spec, removed", key);
            count++;
        }
        return count;
    }

    // Comments match when their non-blank lines match (TOML readers drop blank comment lines and indentation).
    private static boolean sameComment(@Nullable String a, @Nullable String b) {
        return commentLines(a).equals(commentLines(b));
    }

    private static List<String> commentLines(@Nullable String comment) {
        return comment == null ? List.of() : comment.lines().map(String::strip).filter(l -> !l.isEmpty()).toList();
    }

    /**
     * Offers only boolean entries and ranged int, long and double entries; NeoForge's builder also
     * defines enums, lists, plain values and translation keys, none of which exist here.
     */
    public static class Builder {
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<ConfigValue<?>> allValues = new ArrayList<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> comment = new ArrayList<>();

        public Builder comment(String comment) {
            this.comment.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            this.comment.addAll(Arrays.asList(comment));
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (!comment.isEmpty()) {
                levelComments.put(List.copyOf(currentPath), String.join("\n", comment));
                comment.clear();
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop when no table is pushed");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment(null)));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, min, max, takeComment(range(min, max))));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, min, max, takeComment(range(min, max))));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, min, max, takeComment(range(min, max))));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) throw new IllegalStateException("Unbalanced push/pop, still inside " + currentPath);
            return new ModConfigSpec(values, levelComments, allValues);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (value.defaultValue instanceof Comparable<?> && !value.test(value.defaultValue))
                throw new IllegalArgumentException("Default of " + value.path + " is outside its range");
            if (values.contains(value.path)) throw new IllegalArgumentException("Duplicate config key " + String.join(".", value.path));
            values.set(value.path, value);
            allValues.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String takeComment(@Nullable String extra) {
            if (extra != null) comment.add(extra);
            String joined = String.join("\n", comment);
            comment.clear();
            return joined;
        }

        private static String range(Object min, Object max) {
            return "Range: " + min + " ~ " + max;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** One config entry; reads the loaded config (default when the key is absent), caching until afterReload(). */
    public static class ConfigValue<T> implements Supplier<T> {
        /**
         * Unlike NeoForge's ConfigValue, this stub has no getDefault() or save().
         */
        final List<String> path;
        final T defaultValue;
        final String comment;
        private final Class<T> clazz;
        ModConfigSpec spec;
        @Nullable
        T cached;

        ConfigValue(List<String> path, T defaultValue, Class<T> clazz, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.clazz = clazz;
            this.comment = comment;
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        @Override
        public T get() {
            ILoadedConfig loaded = loaded("get");
            if (cached == null) {
                Object raw = loaded.config().get(path);
                cached = raw == null ? defaultValue : convert(raw);
            }
            return cached;
        }

        /** Puts the value into the loaded config (in memory; the file is written only on save). */
        public void set(T value) {
            loaded("set").config().set(path, value);
            cached = value;
        }

        private ILoadedConfig loaded(String what) {
            if (spec == null) throw new IllegalStateException("Cannot " + what + " config value before the spec is built");
            if (spec.loadedConfig == null) throw new IllegalStateException("Cannot " + what + " config value before config is loaded.");
            return spec.loadedConfig;
        }

        T convert(Object raw) {
            return clazz.cast(raw);
        }

        boolean test(@Nullable Object value) {
            return clazz.isInstance(value);
        }

        Object correct(@Nullable Object value) {
            return defaultValue;
        }
    }

    /** A numeric entry with an inclusive range: wrong numeric types are converted when exact, out-of-range values clamped. */
    private abstract static class RangedValue<T extends Number & Comparable<T>> extends ConfigValue<T> {
        final T min, max;

        RangedValue(List<String> path, T defaultValue, T min, T max, Class<T> clazz, String comment) {
            super(path, defaultValue, clazz, comment);
            this.min = min;
            this.max = max;
        }

        @Nullable
        abstract T exact(Number n);

        @Override
        boolean test(@Nullable Object value) {
            if (!super.test(value)) return false;
            T t = convert(value);
            return min.compareTo(t) <= 0 && max.compareTo(t) >= 0;
        }

        @Override
        Object correct(@Nullable Object value) {
            T t = value instanceof Number n ? exact(n) : null;
            if (t == null) return defaultValue;
            return min.compareTo(t) > 0 ? min : max.compareTo(t) < 0 ? max : t;
        }
    }

    private static boolean integral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                || (Double.isFinite(n.doubleValue()) && n.doubleValue() == Math.rint(n.doubleValue()) && Math.abs(n.doubleValue()) < 0x1p63);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, Boolean.class, comment);
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(List<String> path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, min, max, Integer.class, comment);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }

        @Override
        Integer exact(Number n) {
            return integral(n) && n.longValue() == (int) n.longValue() ? n.intValue() : null;
        }
    }

    public static class LongValue extends RangedValue<Long> {
        LongValue(List<String> path, long defaultValue, long min, long max, String comment) {
            super(path, defaultValue, min, max, Long.class, comment);
        }

        @Override
        Long convert(Object raw) {
            return ((Number) raw).longValue();
        }

        @Override
        Long exact(Number n) {
            return integral(n) ? n.longValue() : null;
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(List<String> path, double defaultValue, double min, double max, String comment) {
            super(path, defaultValue, min, max, Double.class, comment);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }

        @Override
        Double exact(Number n) {
            return Double.isFinite(n.doubleValue()) ? n.doubleValue() : null;
        }
    }
}
