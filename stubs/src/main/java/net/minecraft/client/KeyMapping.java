// Stand-in for Minecraft: net.minecraft.client.KeyMapping, a named key binding counting presses.
package net.minecraft.client;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping made, by name. */
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private final KeyConflictContext conflictContext;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, KeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.conflictContext = context;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, type, keyCode, category);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public String getName() { return name; }

    public String getCategory() { return category; }

    public InputConstants.Key getKey() { return key; }

    public InputConstants.Key getDefaultKey() { return defaultKey; }

    public KeyConflictContext getKeyConflictContext() { return conflictContext; }

    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }

    /** One press: the key goes down and a click is queued for consumeClick. */
    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean down) { this.isDown = down; }

    public boolean matches(int keyCode, int scanCode) {
        if (key.equals(InputConstants.UNKNOWN)) return false;
        return key.getType() == InputConstants.Type.KEYSYM ? key.getValue() == keyCode : key.getValue() == scanCode;
    }

    /**
     * No key modifier is checked here, unlike NeoForge, which also requires the binding's
     * modifier, such as Shift, to be held.
     */
    public boolean isActiveAndMatches(InputConstants.Key pressed) {
        if (pressed == null || key.equals(InputConstants.UNKNOWN) || !pressed.equals(key)) return false;
        // In-game mappings work only while no screen is open.
        return conflictContext != KeyConflictContext.IN_GAME || Minecraft.getInstance().screen == null;
    }

    /** A key press from the keyboard: every mapping bound to it gets a click. */
    public static void click(InputConstants.Key pressed) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(pressed) && !pressed.equals(InputConstants.UNKNOWN)) m.clickCount++;
    }

    public static void set(InputConstants.Key pressed, boolean down) {
        for (KeyMapping m : ALL.values()) if (m.key.equals(pressed)) m.isDown = down;
    }

    @Override
    public int compareTo(KeyMapping o) {
        // Categories sort alphabetically and names by raw key here; Minecraft orders categories by
        // its fixed category order and names by translated text.
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }

    @Override
    public String toString() { return name + "=" + key; }
}
