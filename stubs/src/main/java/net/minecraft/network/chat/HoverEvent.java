// Stand-in for Minecraft: net.minecraft.network.chat.HoverEvent.
package net.minecraft.network.chat;

public class HoverEvent {
}
