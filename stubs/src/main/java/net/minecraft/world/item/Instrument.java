// Stand-in for Minecraft: net.minecraft.world.item.Instrument (a goat horn's sound, use time and range).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record Instrument(Holder<SoundEvent> soundEvent, int useDuration, float range) {
}
