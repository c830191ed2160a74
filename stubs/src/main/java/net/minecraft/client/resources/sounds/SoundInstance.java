// Stand-in for Minecraft: net.minecraft.client.resources.sounds.SoundInstance, a sound to be played.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {
    SoundEvent getSound();

    float getVolume();

    float getPitch();
}
