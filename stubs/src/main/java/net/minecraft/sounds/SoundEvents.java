// Stand-in for Minecraft: net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

public class SoundEvents {
}
