// Stand-in for Minecraft: net.minecraft.client.sounds.SoundManager, records the sounds played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    /**
     * This stub only records the sound; Minecraft's plays it.
     */
    public void play(SoundInstance sound) { played.add(sound); }

    public List<SoundInstance> played() { return played; }

    public void stop() { played.clear(); }
}
