// Stand-in for Minecraft: net.minecraft.network.chat.ComponentUtils.
package net.minecraft.network.chat;

public class ComponentUtils {
}
