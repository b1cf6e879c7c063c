// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.21.1): key codes and interned Key objects by type.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_C = 67;
    public static final int KEY_R = 82;
    public static final int KEY_X = 88;
    public static final int KEY_Y = 89;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The key with this name (e.g. "key.keyboard.y", "key.mouse.right"). */
    public static Key getKey(String name) {
        // Only registered names resolve here, so an unlisted name throws; the game also accepts a
        // type prefix followed by a key number, such as "key.keyboard.290", and creates that key.
        Key key = Key.NAME_MAP.get(name);
        if (key == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return key;
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        static {
            // Registers only letters, digits and a few other keys, whereas the game names every
            // key GLFW defines.
            add(KEYSYM, "key.keyboard.unknown", -1);
            for (char c = 'a'; c <= 'z'; c++) add(KEYSYM, "key.keyboard." + c, Character.toUpperCase(c));
            for (char c = '0'; c <= '9'; c++) add(KEYSYM, "key.keyboard." + c, c);
            add(KEYSYM, "key.keyboard.space", 32);
            add(KEYSYM, "key.keyboard.escape", 256);
            add(KEYSYM, "key.keyboard.enter", 257);
            add(KEYSYM, "key.keyboard.tab", 258);
            add(KEYSYM, "key.keyboard.backspace", 259);
            add(KEYSYM, "key.keyboard.delete", 261);
            add(KEYSYM, "key.keyboard.right", 262);
            add(KEYSYM, "key.keyboard.left", 263);
            add(KEYSYM, "key.keyboard.down", 264);
            add(KEYSYM, "key.keyboard.up", 265);
            add(KEYSYM, "key.keyboard.keypad.enter", 335);
            add(KEYSYM, "key.keyboard.left.shift", 340);
            add(KEYSYM, "key.keyboard.left.control", 341);
            add(MOUSE, "key.mouse.left", 0);
            add(MOUSE, "key.mouse.right", 1);
            add(MOUSE, "key.mouse.middle", 2);
        }

        Type(String defaultPrefix) { this.defaultPrefix = defaultPrefix; }

        private static void add(Type type, String name, int code) { type.map.put(code, new Key(name, type, code)); }

        public Key getOrCreate(int code) {
            return map.computeIfAbsent(code, c -> new Key(defaultPrefix + "." + (this == MOUSE ? c + 1 : c), this, c));
        }
    }

    public static final class Key {
        static final Map<String, Key> NAME_MAP = new HashMap<>();
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
            NAME_MAP.put(name, this);
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        /** Letters and digits show as the character (what GLFW names them); other keys by translation key. */
        public Component getDisplayName() {
            if (type == Type.KEYSYM && ((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9'))) {
                return Component.literal(String.valueOf((char) value));
            }
            return Component.translatable(name);
        }

        @Override public String toString() { return name; }
    }
}
