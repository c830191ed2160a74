// Stand-in for Minecraft: net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener (reads a data-pack folder of JSON files).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimpleJsonResourceReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Reads data/&lt;ns&gt;/&lt;directory&gt;/**.json into ids like ns:sub/name; unreadable files are logged and skipped. */
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        String prefix = directory + "/";
        for (Map.Entry<ResourceLocation, Path> e : manager.listResources(directory, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring(prefix.length(), path.length() - ".json".length()));
            try (Reader r = Files.newBufferedReader(e.getValue())) {
                JsonElement json = gson.fromJson(r, JsonElement.class);
                if (json != null) out.put(id, json);
            } catch (IOException | RuntimeException ex) {
                LogUtils.getLogger().error("Couldn't parse data file {} from {}", id, e.getKey(), ex);
            }
        }
        return out;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);

    /** The whole reload: prepare, then apply. */
    public void reload(ResourceManager manager, ProfilerFiller profiler) {
        // Both steps run at once on the calling thread, where Minecraft prepares in the background
        // and applies after a barrier.
        apply(prepare(manager, profiler), manager, profiler);
    }
}
