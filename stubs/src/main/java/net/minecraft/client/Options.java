// Stand-in for Minecraft: net.minecraft.client.Options, the client settings.
package net.minecraft.client;

import java.util.Arrays;

public class Options {
    public boolean hideGui;
    public boolean advancedItemTooltips;
    public KeyMapping[] keyMappings = new KeyMapping[0];

    /** Appends a mapping (what registering a key mapping does). */
    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
