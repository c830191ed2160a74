// Stand-in for Minecraft: net.minecraft.server.players.GameProfileCache (names and ids of players seen, kept in a file).
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private static final Gson GSON = new Gson();
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();
    private final Map<UUID, GameProfile> byId = new LinkedHashMap<>();
    private final Path file;

    /** Reads the players seen before from the file (usercache.json in the game folder), when there is one. */
    public GameProfileCache(Path file) {
        this.file = file;
        try {
            if (Files.exists(file)) for (GameProfile p : GSON.fromJson(Files.readString(file), GameProfile[].class)) remember(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Remembers the player and writes the file. */
    public void add(GameProfile profile) {
        remember(profile);
        try {
            Files.writeString(file, GSON.toJson(byId.values()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void remember(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
        byId.put(profile.getId(), profile);
    }

    public Optional<GameProfile> get(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }
}
