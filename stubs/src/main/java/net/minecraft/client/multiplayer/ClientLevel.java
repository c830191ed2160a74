// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientLevel, the level as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registryAccess,
                       ChunkGenerator generator) {
        super(dimension, type, registryAccess, true, generator);
    }
}
