// Stand-in for Minecraft: net.minecraft.client.KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}
