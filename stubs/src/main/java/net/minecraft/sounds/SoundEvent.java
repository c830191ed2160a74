// Stand-in for Minecraft: net.minecraft.sounds.SoundEvent.
package net.minecraft.sounds;

public class SoundEvent {
}
