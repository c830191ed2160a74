// Stand-in for Minecraft: net.minecraft.client.Options, the client settings.
package net.minecraft.client;

import java.util.Arrays;

public class Options {
    public boolean hideGui;
    public boolean advancedItemTooltips;
    /** Vanilla's inventory key (E): the client opens the inventory screen on its click. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public KeyMapping[] keyMappings = {keyInventory};

    /** Appends a mapping (what registering a key mapping does). */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
