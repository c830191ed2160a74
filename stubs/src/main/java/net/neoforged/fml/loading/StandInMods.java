// Stand-in for NeoForge: loads the mods once per JVM (scan, construction, registration, mod-bus events, mixins) for the launcher.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.erikedits.justquests.data.LocalizedText;
import com.erikedits.justquests.progress.QuestProgressService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** What loading the mods leaves behind: containers, buses and the results of the mod-bus events. */
final class StandInMods {
    final Dist dist;
    final ClassLoader loader = StandInMods.class.getClassLoader();
    final List<ModContainer> containers = new ArrayList<>();
    final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    final List<Path> modRoots = new ArrayList<>();
    final List<String> mixinConfigs = new ArrayList<>();
    final List<Path> dataRoots = new ArrayList<>();
    final List<Class<?>> gameTestHolders = new ArrayList<>();
    final List<Class<?>> jeiPlugins = new ArrayList<>();
    final List<DataMapType<?, ?>> dataMapTypes = new ArrayList<>();
    final List<KeyMapping> keyMappings = new ArrayList<>();
    final Map<ResourceLocation, LayeredDraw.Layer> guiLayers = new LinkedHashMap<>();
    final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
    final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, BlockEntityRendererProvider<?>> blockEntityRenderers = new LinkedHashMap<>();
    final Map<ModelLayerLocation, java.util.function.Supplier<LayerDefinition>> layerDefinitions = new LinkedHashMap<>();
    final Set<ModelResourceLocation> models = new LinkedHashSet<>();

    StandInMods(Dist dist) { this.dist = dist; }

    String modSummary() {
        return String.join(", ", containers.stream().map(c -> c.getModId() + " " + c.getModInfo().getVersion()).toList());
    }

    void load() {
        FMLEnvironment.dist = dist;
        try {
            findMods();
            findDataRoots();
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not scan the class path: " + e, e);
        }
        addStandInMods();
        bootstrapVanilla();
        List<Runnable> subscribe = new ArrayList<>();
        for (ModContainer c : containers) constructMod(c, subscribe);
        subscribe.forEach(Runnable::run);
        applyMixins();
        registration();
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attrs = new LinkedHashMap<>();
        postMod(new EntityAttributeCreationEvent(attrs));
        attrs.forEach(DefaultAttributes::put);
        postMod(new RegisterPayloadHandlersEvent());
        dataMapTypes.addAll(postMod(new RegisterDataMapTypesEvent()).getTypes());
        // FMLCommonSetupEvent is posted on each mod bus in turn, on the calling thread. In
        // NeoForge it is a parallel-dispatch event, and its listeners run on worker threads.
        postMod(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            keyMappings.addAll(postMod(new RegisterKeyMappingsEvent()).getMappings());
            guiLayers.putAll(postMod(new RegisterGuiLayersEvent()).getAboveAll());
            var rr = postMod(new EntityRenderersEvent.RegisterRenderers());
            entityRenderers.putAll(rr.getEntityRenderers());
            blockEntityRenderers.putAll(rr.getBlockEntityRenderers());
            layerDefinitions.putAll(postMod(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayers());
            models.addAll(postMod(new ModelEvent.RegisterAdditional()).getModels());
        }
    }

    <E extends Event & IModBusEvent> E postMod(E event) {
        for (IEventBus bus : modBuses.values()) bus.post(event);
        return event;
    }

    /** Every META-INF/neoforge.mods.toml on the class path is a mod file; its root is scanned for annotated classes. */
    private void findMods() throws IOException, java.net.URISyntaxException {
        for (URL u : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            Path root = rootOf(u, 2);
            CommentedConfig toml;
            try (Reader r = new InputStreamReader(u.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(r);
            }
            modRoots.add(root);
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            for (Config m : mixins) mixinConfigs.add(m.get("config"));
            List<Config> mods = toml.getOrElse("mods", List.of());
            Map<String, ModContainer> byId = new LinkedHashMap<>();
            for (Config m : mods) {
                String id = m.get("modId");
                ModContainer.ModInfo info = new ModContainer.ModInfo(id, String.valueOf(m.getOrElse("version", "0")),
                        String.valueOf(m.getOrElse("displayName", id)), root);
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer c = new ModContainer(info, bus);
                byId.put(id, c);
                containers.add(c);
                modBuses.put(id, bus);
                ModList.get().add(c);
            }
            scanClasses(root, byId);
        }
        if (containers.isEmpty()) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
    }

    private final Map<String, List<String[]>> modClasses = new HashMap<>();
    private final List<String[]> subscribers = new ArrayList<>();

    private void scanClasses(Path root, Map<String, ModContainer> mods) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(p -> p.toString().endsWith(".class")).sorted().toList();
        }
        for (Path f : files) {
            ClassAnnotations node = ClassAnnotations.read(Files.readAllBytes(f));
            String name = node.name();
            for (ClassAnnotations.Ann a : node.annotations()) {
                switch (a.desc()) {
                    case "Lnet/neoforged/fml/common/Mod;" -> {
                        String id = (String) value(a, "value", null);
                        if (sides(a, "dist").contains(dist.name()))
                            modClasses.computeIfAbsent(id, k -> new ArrayList<>()).add(new String[]{name});
                    }
                    case "Lnet/neoforged/fml/common/EventBusSubscriber;" -> {
                        if (!sides(a, "value").contains(dist.name())) break;
                        Object bus = value(a, "bus", null);
                        String busName = bus instanceof String[] e ? e[1] : "GAME";
                        String modid = (String) value(a, "modid", "");
                        subscribers.add(new String[]{name, busName, modid});
                    }
                    case "Lnet/neoforged/neoforge/gametest/GameTestHolder;" -> gameTestHolders.add(loadClass(name));
                    case "Lmezz/jei/api/JeiPlugin;" -> jeiPlugins.add(loadClass(name));
                    default -> { }
                }
            }
        }
    }

    private static Object value(ClassAnnotations.Ann a, String key, Object def) {
        return a.get(key, def);
    }

    /** The Dist names of an annotation's side list (absent = both sides). */
    private static Set<String> sides(ClassAnnotations.Ann a, String key) {
        Object v = value(a, key, null);
        if (v == null) return Set.of("CLIENT", "DEDICATED_SERVER");
        Set<String> out = new LinkedHashSet<>();
        for (Object o : (List<?>) v) out.add(((String[]) o)[1]);
        return out;
    }

    Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Minecraft, NeoForge and the stand-in mods that are present (standin.mods) are listed in ModList too.
     *  Read again at every start: stand-in mods no longer named leave the list, so a test can start with other mods. */
    void addStandInMods() {
        List<String> ids = new ArrayList<>(List.of("minecraft", "neoforge"));
        for (String s : System.getProperty("standin.mods", "justquests,jei").split(","))
            if (!s.isBlank()) ids.add(s.strip());
        for (ModContainer c : ModList.get().getContainers())
            if ("stand-in".equals(c.getModInfo().getVersion()) && !ids.contains(c.getModId())) ModList.get().remove(c.getModId());
        for (String id : ids) {
            if (ModList.get().isLoaded(id)) continue;
            ModList.get().add(new ModContainer(new ModContainer.ModInfo(id, id.equals("minecraft") ? "1.21.1" : "stand-in", id,
                    null), BusBuilder.builder().markerType(IModBusEvent.class).build()));
        }
    }

    /** Loads the vanilla content classes, which register their entries as they load. */
    private void bootstrapVanilla() {
        for (String c : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
                "net.minecraft.core.component.DataComponents", "net.minecraft.world.item.Items", "net.minecraft.sounds.SoundEvents",
                "net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.entity.npc.VillagerProfession", "net.minecraft.world.item.crafting.RecipeType",
                "net.minecraft.world.level.levelgen.feature.Feature")) {
            try {
                Class.forName(c, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Registry<Enchantment> ench = BuiltInRegistries.registry(Registries.ENCHANTMENT);
        Enchantments.bootstrap().forEach((k, v) -> {
            if (!ench.containsKey(k.location())) Registry.register(ench, k.location(), v);
        });
        Registry<Biome> biomes = BuiltInRegistries.registry(Registries.BIOME);
        if (!biomes.containsKey(ResourceLocation.withDefaultNamespace("plains")))
            Registry.register(biomes, ResourceLocation.withDefaultNamespace("plains"),
                    new Biome(BiomeGenerationSettings.EMPTY, MobSpawnSettings.EMPTY));
    }

    /** Constructs the mod's @Mod classes (common first), passing what their constructor asks for. */
    private void constructMod(ModContainer c, List<Runnable> subscribe) {
        for (String[] cls : modClasses.getOrDefault(c.getModId(), List.of())) {
            Class<?> k = loadClass(cls[0]);
            Constructor<?> ctor = k.getConstructors().length > 0 ? k.getConstructors()[0] : k.getDeclaredConstructors()[0];
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IEventBus.class) args[i] = c.getEventBus();
                else if (types[i] == ModContainer.class) args[i] = c;
                else if (types[i] == Dist.class) args[i] = dist;
                else throw new IllegalStateException(k.getName() + " asks for a " + types[i].getName() + " in its constructor");
            }
            try {
                ctor.setAccessible(true);
                ctor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Constructing " + k.getName() + " failed: " + e.getCause(), e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Constructing " + k.getName() + " failed: " + e, e);
            }
        }
        for (String[] s : subscribers) {
            String owner = s[2].isEmpty() ? c.getModId() : s[2];
            if (!owner.equals(c.getModId())) continue;
            subscribe.add(() -> {
                Class<?> k = loadClass(s[0]);
                if (s[1].equals("MOD")) c.getEventBus().register(k);
                else NeoForge.EVENT_BUS.register(k);
            });
        }
    }

    /** One RegisterEvent per registry, vanilla ones in the game's order; the entries go into BuiltInRegistries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registration() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(List.of(Registries.BLOCK, Registries.FLUID, Registries.ITEM,
                Registries.DATA_COMPONENT_TYPE, Registries.SOUND_EVENT, Registries.MOB_EFFECT, Registries.POTION, Registries.PARTICLE_TYPE,
                Registries.ENTITY_TYPE, Registries.BLOCK_ENTITY_TYPE, Registries.RECIPE_TYPE, Registries.VILLAGER_PROFESSION,
                Registries.FEATURE, Registries.CREATIVE_MODE_TAB, NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS));
        for (Registry<?> r : List.copyOf(BuiltInRegistries.all())) if (!keys.contains(r.key())) keys.add((ResourceKey) r.key());
        for (ResourceKey<? extends Registry<?>> key : keys) {
            Registry reg = BuiltInRegistries.registry((ResourceKey) key);
            postMod(new RegisterEvent(key, (id, value) -> {
                Registry.register(reg, id, value);
                if (key.equals(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS))
                    IGlobalLootModifier.SERIALIZERS.put(id, (com.mojang.serialization.MapCodec) value);
            }));
        }
    }

    /** Data packs: every root on the class path holding data/; the game's own first, the mods' last (they win). */
    private void findDataRoots() throws IOException, java.net.URISyntaxException {
        Set<Path> roots = new LinkedHashSet<>();
        for (String probe : List.of("data", "data/")) {
            for (URL u : Collections.list(loader.getResources(probe))) roots.add(rootOf(u, 1));
        }
        List<Path> mods = new ArrayList<>();
        for (Path r : roots) (modRoots.contains(r) ? mods : dataRoots).add(r);
        dataRoots.addAll(mods);
    }

    private static final Map<String, FileSystem> JARS = new HashMap<>();

    /** The class-path root of a resource URL, dropping `depth` trailing path elements. */
    private static Path rootOf(URL u, int depth) throws IOException, java.net.URISyntaxException {
        String s = u.toString();
        if (s.startsWith("jar:")) {
            String jar = s.substring(4, s.indexOf("!/"));
            FileSystem fs;
            synchronized (JARS) {
                fs = JARS.get(jar);
                if (fs == null) {
                    fs = FileSystems.newFileSystem(Paths.get(new URI(jar)), (ClassLoader) null);
                    JARS.put(jar, fs);
                }
            }
            return fs.getPath("/");
        }
        Path p = Paths.get(u.toURI());
        for (int i = 0; i < depth; i++) p = p.getParent();
        return p;
    }

    // ---------------- mixins (DESIGN step 10)

    private record Injection(String target, String method, String at, boolean cancellable, Method handler) {}

    /** Reads each mixin config, loads the listed mixin classes and hooks their @Inject handlers into the stand-in targets. */
    private void applyMixins() {
        List<Injection> injections = new ArrayList<>();
        for (String cfgName : mixinConfigs) {
            JsonObject cfg;
            try (InputStream in = loader.getResourceAsStream(cfgName)) {
                if (in == null) throw new IllegalStateException("Mixin config " + cfgName + " is missing");
                cfg = StandInLauncher.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String pkg = cfg.get("package").getAsString();
            List<String> names = new ArrayList<>();
            for (String side : List.of("mixins", dist == Dist.CLIENT ? "client" : "server"))
                if (cfg.has(side)) for (JsonElement e : cfg.getAsJsonArray(side)) names.add(pkg + "." + e.getAsString());
            for (String n : names) injections.addAll(readMixin(n));
        }
        // Mixin rewrites the target classes' bytecode, but nothing is woven here. Only these two
        // targets receive handlers, and the handlers run only when the target calls its injector
        // field. An injection on any other target just draws the warning below and has no effect.
        Map<String, java.util.function.Consumer<QuestProgressService.Injector>> hooks = Map.of(
                QuestProgressService.class.getName(), j -> QuestProgressService.injector = j,
                LocalizedText.class.getName(), j -> LocalizedText.injector = j);
        for (Injection i : injections)
            if (!hooks.containsKey(i.target)) StandInLauncher.warn("Mixin target " + i.target + " has no stand-in hook; " + i.handler + " is not applied");
        hooks.forEach((target, hook) -> {
            List<Injection> list = injections.stream().filter(i -> i.target.equals(target)).toList();
            if (!list.isEmpty()) hook.accept(injector(list));
        });
    }

    /** Runs the matching handlers with the target's arguments (an instance target passes itself first) and the callback. */
    private static QuestProgressService.Injector injector(List<Injection> list) {
        return (method, at, ci, args) -> {
            for (Injection i : list) {
                if (!i.at.equals(at) || !(i.method.equals(method) || method.startsWith(i.method + "("))) continue;
                Object[] full = java.util.Arrays.copyOf(args, args.length + 1);
                full[args.length] = ci;
                try {
                    i.handler.invoke(null, full);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException re) throw re;
                    if (e.getCause() instanceof Error er) throw er;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                // This check runs only after the handler has returned, so a handler that cancels a
                // non-cancellable call still runs to its end. In Mixin, cancelling a
                // non-cancellable callback throws at the cancel call itself.
                if (ci.isCancelled() && !i.cancellable)
                    throw new IllegalStateException(i.handler + " cancelled " + method + " but its @Inject is not cancellable");
            }
        };
    }

    private List<Injection> readMixin(String className) {
        ClassAnnotations node;
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IllegalStateException("Mixin class " + className + " is missing");
            node = ClassAnnotations.read(bytes = in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<String> targets = new ArrayList<>();
        for (ClassAnnotations.Ann a : node.annotations()) {
            if (!a.desc().equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            Object v = value(a, "value", List.of());
            for (Object t : (List<?>) v) targets.add(((Type) t).getClassName());
            Object ts = value(a, "targets", List.of());
            for (Object t : (List<?>) ts) targets.add(((String) t).replace('/', '.'));
        }
        Class<?> mixin = loadClass(className);
        List<Injection> out = new ArrayList<>();
        for (ClassAnnotations.MethodAnns m : node.methods()) {
            for (ClassAnnotations.Ann a : m.annotations()) {
                // Only @Inject handlers are read. Other Mixin annotations on the handler class,
                // such as @Redirect, @ModifyArg or @Overwrite, are passed over without effect,
                // whereas Mixin applies them.
                if (!a.desc().equals("Lorg/spongepowered/asm/mixin/injection/Inject;")) continue;
                List<?> methods = (List<?>) value(a, "method", List.of());
                List<?> ats = (List<?>) value(a, "at", List.of());
                boolean cancellable = Boolean.TRUE.equals(value(a, "cancellable", false));
                Method handler = findMethod(mixin, m);
                if (!Modifier.isStatic(handler.getModifiers())) handler = staticCopy(mixin, bytes, m);
                handler.setAccessible(true);
                for (Object at : ats) {
                    String point = (String) value((ClassAnnotations.Ann) at, "value", "HEAD");
                    for (Object meth : methods) for (String t : targets) out.add(new Injection(t, (String) meth, point, cancellable, handler));
                }
            }
        }
        return out;
    }

    /**
     * An instance handler copied as a public static method of a small class beside the mixin, taking the target
     * (its old `this`, local 0) as a leading Object; its other locals keep their slots. The handler may use `this`
     * only as an Object: touching the mixin's own members has no meaning on the stand-in target.
     */
    private static Method staticCopy(Class<?> mixin, byte[] bytes, ClassAnnotations.MethodAnns m) {
        String self = Type.getInternalName(mixin), name = self + "$StandInHandler";
        String desc = "(Ljava/lang/Object;" + m.desc().substring(1);
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String n, String d, String sig, String[] exceptions) {
                if (!n.equals(m.name()) || !d.equals(m.desc())) return null;
                return new MethodVisitor(Opcodes.ASM9, cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, n, desc, null, exceptions)) {
                    void own(String owner) {
                        if (owner.equals(self)) throw new IllegalStateException("Mixin handler " + mixin.getName() + "." + n
                                + " uses the mixin's own members; the stand-in only lets it use `this` as the target object");
                    }
                    Object[] asObject(Object[] types) {
                        if (types != null) for (int k = 0; k < types.length; k++) if (self.equals(types[k])) types[k] = "java/lang/Object";
                        return types;
                    }
                    @Override public void visitFrame(int type, int nl, Object[] local, int ns, Object[] stack) {
                        super.visitFrame(type, nl, asObject(local), ns, asObject(stack));
                    }
                    @Override public void visitFieldInsn(int op, String owner, String f, String fd) { own(owner); super.visitFieldInsn(op, owner, f, fd); }
                    @Override public void visitMethodInsn(int op, String owner, String mn, String md, boolean itf) {
                        own(owner);
                        super.visitMethodInsn(op, owner, mn, md, itf);
                    }
                    @Override public void visitInvokeDynamicInsn(String in, String id, Handle bsm, Object... args) {
                        for (Object a : args) if (a instanceof Handle h) own(h.getOwner());
                        super.visitInvokeDynamicInsn(in, id, bsm, args);
                    }
                    @Override public void visitParameter(String pn, int access) {}
                    @Override public void visitAnnotableParameterCount(int count, boolean visible) {}
                    @Override public AnnotationVisitor visitParameterAnnotation(int p, String pd, boolean visible) { return null; }
                };
            }
        }, ClassReader.SKIP_DEBUG);
        cw.visitEnd();
        try {
            return MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineHiddenClass(cw.toByteArray(), true)
                    .lookupClass().getDeclaredMethods()[0];          // its only method
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Could not copy mixin handler " + mixin.getName() + "." + m.name() + ": " + e, e);
        }
    }

    private static Method findMethod(Class<?> k, ClassAnnotations.MethodAnns m) {
        for (Method x : k.getDeclaredMethods())
            if (x.getName().equals(m.name()) && Type.getMethodDescriptor(x).equals(m.desc())) return x;
        throw new IllegalStateException("No method " + m.name() + m.desc() + " in " + k.getName());
    }
}
