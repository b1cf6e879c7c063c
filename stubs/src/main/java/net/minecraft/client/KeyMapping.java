// Stand-in for net.minecraft.client.KeyMapping (Minecraft 1.21.1 + NeoForge lookup): named key bindings with held state and click counts.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Like NeoForge's KeyMappingLookup: one key can drive several mappings. */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        KeyMapping old = ALL.put(name, this);
        if (old != null) MAP.get(old.key).remove(old);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** A click of the key (as the real mouse/keyboard handlers do on press). */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    /** Sets the held state of every mapping on the key. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(held);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    /** Host lookup: the mapping registered under this name (e.g. "key.ac130.toggle"), or null. */
    public static KeyMapping byName(String name) { return ALL.get(name); }

    /** Host lookup: every mapping by name, in creation order. */
    public static Map<String, KeyMapping> all() { return Collections.unmodifiableMap(ALL); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { this.isDown = down; }
    private void release() { clickCount = 0; isDown = false; }
    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    @Override public String toString() { return name + "=" + key.getName(); }
}
