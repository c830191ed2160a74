// Stand-in for Minecraft: net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Sets the subtitle shown with the next title. */
public record ClientboundSetSubtitleTextPacket(Component text) {
}
