// Stand-in for NeoForge: net.neoforged.fml.ModList.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/** The mods present in this game; the launcher adds each one it loads. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    /** A mod's file. */
    public record ModFile(Path getFilePath) {
    }

    /** What the loader knows of a mod's file. */
    public record ModFileInfo(ModFile getFile, List<ModContainer.ModInfo> getMods) {
    }

    private final List<ModContainer> containers = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public synchronized void add(ModContainer container) {
        containers.removeIf(c -> c.getModId().equals(container.getModId()));
        containers.add(container);
    }

    /** The launcher drops a stand-in mod that a later start no longer names. */
    public synchronized void remove(String modId) {
        containers.removeIf(c -> c.getModId().equals(modId));
    }

    public synchronized boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public synchronized Optional<ModContainer> getModContainerById(String modId) {
        return containers.stream().filter(c -> c.getModId().equals(modId)).findFirst();
    }

    public synchronized List<ModContainer.ModInfo> getMods() {
        return containers.stream().map(ModContainer::getModInfo).toList();
    }

    public synchronized List<ModContainer> getContainers() {
        return Collections.unmodifiableList(new ArrayList<>(containers));
    }

    public synchronized ModFileInfo getModFileById(String modId) {
        return getModContainerById(modId)
                .map(c -> new ModFileInfo(new ModFile(c.getModInfo().getFilePath()), List.of(c.getModInfo())))
                .orElse(null);
    }
}
