// Stand-in for Minecraft: the structure templates known to the server, by id.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new LinkedHashMap<>();

    public Stream<ResourceLocation> listTemplates() { return templates.keySet().stream(); }
    /**
     * Looks only in this in-memory map; Minecraft also loads templates from resources and files.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) { return Optional.ofNullable(templates.get(id)); }
    public StructureTemplate getOrCreate(ResourceLocation id) { return templates.computeIfAbsent(id, k -> new StructureTemplate()); }
    public void put(ResourceLocation id, StructureTemplate template) { templates.put(id, template); }
}
