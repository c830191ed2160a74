// Stand-in for Minecraft: net.minecraft.ChatFormatting.
package net.minecraft;

public class ChatFormatting {
}
