// Stand-in for NeoForge: net.neoforged.neoforge.common.util.FakePlayerFactory.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile. */
public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new ConcurrentHashMap<>();

    private FakePlayerFactory() {
    }

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, l -> new ConcurrentHashMap<>())
                .computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }

    /** Forgets the fake players of a level that is unloading. */
    public static void unloadLevel(ServerLevel level) {
        PLAYERS.remove(level);
    }
}
