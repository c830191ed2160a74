// Stand-in for Minecraft: net.minecraft.sounds.SoundEvent, a named sound (recorded, never played).
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }

    public ResourceLocation getLocation() { return location; }

    /** How far the sound carries: its fixed range, or 16 blocks times the volume (at least 1). */
    public float getRange(float volume) {
        return fixedRange.orElse(volume > 1 ? 16 * volume : 16f);
    }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
