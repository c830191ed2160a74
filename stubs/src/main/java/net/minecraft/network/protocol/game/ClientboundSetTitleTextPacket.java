// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Puts a title on the player's screen. */
public record ClientboundSetTitleTextPacket(Component text) {
}
