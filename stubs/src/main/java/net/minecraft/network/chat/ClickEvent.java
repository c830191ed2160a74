// Stand-in for Minecraft: net.minecraft.network.chat.ClickEvent.
package net.minecraft.network.chat;

public class ClickEvent {
    public static class Action {
    }
}
