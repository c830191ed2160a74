// Stand-in for NeoForge: reads the game's data packs for the launcher (tags, data maps, damage types, global loot modifiers, noise settings, structures).
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/** Each pack is a class-path root holding data/; later packs win, tags and data maps merge in load order. */
final class StandInData {
    private StandInData() {
    }

    static Map<ResourceLocation, JsonElement> json(ResourceManager rm, String folder) {
        return new JsonFolder(folder).read(rm);
    }

    /** Reads a data-pack folder of JSON files (the listener's prepare step alone). */
    static final class JsonFolder extends SimpleJsonResourceReloadListener {
        private Map<ResourceLocation, JsonElement> files = Map.of();

        JsonFolder(String folder) { super(StandInLauncher.GSON, folder); }

        Map<ResourceLocation, JsonElement> read(ResourceManager rm) {
            reload(rm, ProfilerFiller.EMPTY);
            return files;
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> f, ResourceManager manager, ProfilerFiller profiler) {
            files = f;
        }
    }

    /** data/minecraft/worldgen/noise_settings/overworld.json: what the overworld is made of (default block and fluid, surface rule); null if absent. */
    static NoiseGeneratorSettings overworldSettings(ResourceManager rm) {
        JsonElement j = json(rm, "worldgen/noise_settings").get(ResourceLocation.withDefaultNamespace("overworld"));
        if (j == null || !j.isJsonObject()) return null;
        JsonObject o = j.getAsJsonObject();
        JsonElement surface = o.get("surface_rule");
        // Only the default block, default fluid, surface rule and sea level are read from the
        // file; the game's noise settings codec also decodes noise, noise_router, spawn_target,
        // aquifers_enabled, ore_veins_enabled and the other fields, which are ignored here.
        return new NoiseGeneratorSettings(state(o.get("default_block")), state(o.get("default_fluid")), () -> surface, o.get("sea_level").getAsInt());
    }

    /** data/<ns>/structure/<path>.nbt (gzipped NBT: size, palette, blocks) into the server's structure templates. */
    static void loadStructures(ResourceManager rm, StructureTemplateManager manager) {
        rm.listResources("structure", id -> id.getPath().endsWith(".nbt")).forEach((file, path) -> {
            String p = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), p.substring(10, p.length() - 4));
            try {
                CompoundTag t = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                ListTag size = t.getList("size", Tag.TAG_INT), palette = t.getList("palette", Tag.TAG_COMPOUND), list = t.getList("blocks", Tag.TAG_COMPOUND);
                List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag b = list.getCompound(i);
                    ListTag pos = b.getList("pos", Tag.TAG_INT);
                    // Each palette entry becomes its block's default state, so the "Properties"
                    // stored in the palette are dropped, and the template's "entities" list is not
                    // read; the game's structure loading keeps block properties and entities.
                    blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                            BuiltInRegistries.BLOCK.get(ResourceLocation.parse(palette.getCompound(b.getInt("state")).getString("Name"))).defaultBlockState(),
                            b.contains("nbt") ? b.getCompound("nbt") : null));
                }
                StructureTemplate template = new StructureTemplate();
                template.setSize(new BlockPos(size.getInt(0), size.getInt(1), size.getInt(2)));
                template.addPalette(blocks);
                manager.put(id, template);
            } catch (java.io.IOException | RuntimeException e) {
                StandInLauncher.warn("Structure " + id + " did not load: " + e);
            }
        });
    }

    /** {"Name": id, ...}: the block's default state (properties are not kept). */
    private static BlockState state(JsonElement e) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(e.getAsJsonObject().get("Name").getAsString())).defaultBlockState();
    }

    static void loadDamageTypes(ResourceManager rm) {
        Registry<DamageType> reg = BuiltInRegistries.registry(Registries.DAMAGE_TYPE);
        json(rm, "damage_type").forEach((id, j) -> {
            // An id that is already registered keeps its first entry, so a later pack cannot
            // redefine a damage type here, whereas the game reads the damage_type registry from
            // the data packs and lets a later pack's file win.
            if (reg.containsKey(id) || !j.isJsonObject()) return;
            JsonObject o = j.getAsJsonObject();
            // Only message_id and exhaustion are read, with exhaustion defaulting to 0; the game's
            // damage type codec requires exhaustion and scaling and also reads effects and
            // death_message_type.
            Registry.register(reg, id, new DamageType(o.get("message_id").getAsString(),
                    o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0.0F));
        });
    }

    /** Tags merge across packs in load order ("replace" drops what earlier packs said); nested tags are expanded. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void bindTags(ResourceManager rm) {
        for (Registry<?> reg : List.copyOf(BuiltInRegistries.all())) {
            ResourceLocation key = reg.key().location();
            String folder = "tags/" + (key.getNamespace().equals("minecraft") ? key.getPath() : key.getNamespace() + "/" + key.getPath());
            Map<ResourceLocation, List<JsonElement>> raw = new LinkedHashMap<>();
            for (Path pack : rm.packs()) {
                new JsonFolder(folder).read(new ResourceManager(List.of(pack))).forEach((id, j) -> {
                    if (!j.isJsonObject()) return;
                    JsonObject o = j.getAsJsonObject();
                    List<JsonElement> values = raw.computeIfAbsent(id, k -> new ArrayList<>());
                    if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
                    // NeoForge tag files may also list entries under "remove" to take them out of
                    // the merged tag; that key is not read here, so such entries stay in.
                    if (o.has("values")) o.getAsJsonArray("values").forEach(values::add);
                });
            }
            Map<TagKey, List<Holder>> bound = new LinkedHashMap<>();
            for (ResourceLocation id : raw.keySet()) resolveTag(reg, id, raw, bound, new LinkedHashSet<>());
            ((Registry) reg).bindTags((Map) bound);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Holder> resolveTag(Registry reg, ResourceLocation id, Map<ResourceLocation, List<JsonElement>> raw,
                                           Map<TagKey, List<Holder>> bound, Set<ResourceLocation> visiting) {
        TagKey tag = TagKey.create(reg.key(), id);
        List<Holder> done = bound.get(tag);
        if (done != null) return done;
        // A tag that includes itself, directly or through other tags, throws here and stops the
        // whole data load, while the game leaves the tags in such a cycle out and logs an error.
        if (!visiting.add(id)) throw new IllegalStateException("Tag " + id + " includes itself in " + reg.key().location());
        LinkedHashSet<Holder> members = new LinkedHashSet<>();
        for (JsonElement e : raw.getOrDefault(id, List.of())) {
            String ref;
            boolean required = true;
            if (e.isJsonObject()) {
                ref = e.getAsJsonObject().get("id").getAsString();
                required = !e.getAsJsonObject().has("required") || e.getAsJsonObject().get("required").getAsBoolean();
            } else {
                ref = e.getAsString();
            }
            if (ref.startsWith("#")) {
                ResourceLocation sub = ResourceLocation.parse(ref.substring(1));
                // A required reference that cannot be resolved only logs a warning and the tag
                // keeps its other members; in the game, a tag with an unresolved required
                // reference fails to load as a whole.
                if (raw.containsKey(sub)) members.addAll(resolveTag(reg, sub, raw, bound, visiting));
                else if (required) StandInLauncher.warn("Tag " + id + " names missing tag " + sub + " in " + reg.key().location());
            } else {
                ResourceLocation rid = ResourceLocation.parse(ref);
                java.util.Optional<Holder.Reference> h = reg.getHolder(rid);
                if (h.isPresent()) members.add(h.get());
                else if (required) StandInLauncher.warn("Tag " + id + " names missing entry " + rid + " in " + reg.key().location());
            }
        }
        visiting.remove(id);
        List<Holder> list = List.copyOf(members);
        bound.put(tag, list);
        return list;
    }

    /** data/neoforge/loot_modifiers/global_loot_modifiers.json lists the modifiers; each is data/<ns>/loot_modifiers/<path>.json. */
    static List<IGlobalLootModifier> loadLootModifiers(ResourceManager rm, RegistryAccess access) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (Path pack : rm.packs()) {
            Map<ResourceLocation, JsonElement> f = json(new ResourceManager(List.of(pack)), "loot_modifiers");
            JsonElement list = f.get(ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifiers"));
            if (list == null || !list.isJsonObject()) continue;
            JsonObject o = list.getAsJsonObject();
            if (o.has("replace") && o.get("replace").getAsBoolean()) ids.clear();
            for (JsonElement e : o.getAsJsonArray("entries")) {
                ResourceLocation id = ResourceLocation.parse(e.getAsString());
                if (!ids.contains(id)) ids.add(id);
            }
        }
        Map<ResourceLocation, JsonElement> all = json(rm, "loot_modifiers");
        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        List<IGlobalLootModifier> out = new ArrayList<>();
        for (ResourceLocation id : ids) {
            JsonElement j = all.get(id);
            if (j == null) {
                StandInLauncher.warn("Global loot modifier " + id + " is listed but has no file");
                continue;
            }
            DataResult<IGlobalLootModifier> r = IGlobalLootModifier.DIRECT_CODEC.parse(ops, j);
            if (r.isSuccess()) out.add(r.getOrThrow());
            else StandInLauncher.warn("Global loot modifier " + id + " did not load: " + r.error().map(DataResult.Error::message).orElse("?"));
        }
        return out;
    }

    /** data/<ns>/data_maps/<registry>/<path>.json: {"replace"?, "values": {"id" | "#tag": value | {"value": v}}, "remove"?}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void loadDataMap(ResourceManager rm, DataMapType type, RegistryAccess access) {
        ResourceLocation regKey = type.registryKey().location();
        String folder = "data_maps/" + (regKey.getNamespace().equals("minecraft") ? regKey.getPath() : regKey.getNamespace() + "/" + regKey.getPath());
        Registry reg = BuiltInRegistries.registry(type.registryKey());
        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        Map<ResourceLocation, Object> values = new LinkedHashMap<>();
        for (Path pack : rm.packs()) {
            JsonElement file = json(new ResourceManager(List.of(pack)), folder).get(type.id());
            if (file == null || !file.isJsonObject()) continue;
            JsonObject o = file.getAsJsonObject();
            if (o.has("replace") && o.get("replace").getAsBoolean()) values.clear();
            if (o.has("values")) {
                for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("values").entrySet()) {
                    Object v = decodeDataMapValue(type, ops, e.getValue());
                    if (v == null) {
                        StandInLauncher.warn("Data map " + type.id() + ": bad value for " + e.getKey());
                        continue;
                    }
                    for (ResourceLocation id : expand(reg, e.getKey())) values.put(id, v);
                }
            }
            if (o.has("remove")) for (JsonElement r : o.getAsJsonArray("remove")) for (ResourceLocation id : expand(reg, r.getAsString())) values.remove(id);
        }
        type.setValues(values);
        Map<ResourceKey, Object> byKey = new LinkedHashMap<>();
        values.forEach((id, v) -> byKey.put(ResourceKey.create(type.registryKey(), id), v));
        reg.bindDataMap(type, byKey);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object decodeDataMapValue(DataMapType type, RegistryOps<JsonElement> ops, JsonElement j) {
        Codec codec = type.codec();
        if (j.isJsonObject() && j.getAsJsonObject().has("value")) {
            JsonObject o = j.getAsJsonObject();
            if (o.size() == 1 || (o.size() == 2 && o.has("replace"))) {
                DataResult r = codec.parse(ops, o.get("value"));
                if (r.isSuccess()) return r.getOrThrow();
            }
        }
        DataResult r = codec.parse(ops, j);
        return r.isSuccess() ? r.getOrThrow() : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<ResourceLocation> expand(Registry reg, String ref) {
        if (!ref.startsWith("#")) return List.of(ResourceLocation.parse(ref));
        List<ResourceLocation> out = new ArrayList<>();
        for (Object h : reg.getTagOrEmpty(TagKey.create(reg.key(), ResourceLocation.parse(ref.substring(1)))))
            ((Holder<?>) h).unwrapKey().ifPresent(k -> out.add(((ResourceKey<?>) k).location()));
        return out;
    }
}
