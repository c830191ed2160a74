// Stand-in for Minecraft: com.mojang.blaze3d.platform.InputConstants, key codes and keys.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class InputConstants {
    private InputConstants() {}

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public static Key getKey(int keyCode, int scanCode) {
        if (keyCode == -1) return Type.SCANCODE.getOrCreate(scanCode);
        return Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            if (this == KEYSYM && value == -1) return UNKNOWN;
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) { this.type = type; this.value = value; }

        public Type getType() { return type; }

        public int getValue() { return value; }

        /**
         * Builds the name from type and number, such as "keysym.42"; Minecraft's key names read
         * like "key.keyboard.a" or "key.mouse.left" instead.
         */
        public String getName() { return type.name().toLowerCase() + "." + value; }

        @Override public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override public int hashCode() { return Objects.hash(type, value); }

        @Override public String toString() { return getName(); }
    }
}
