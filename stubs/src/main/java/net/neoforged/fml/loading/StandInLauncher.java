// Stand-in for NeoForge: the game's launcher (finds the mod, fires its events, runs an integrated server and client, reads a console).
package net.neoforged.fml.loading;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.erikedits.justquests.data.QuestManager;
import com.erikedits.justquests.data.reward.LootTableReward;
import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.objectweb.asm.Type;

/**
 * The stand-in game's launcher. Use from tests:
 * <pre>
 *   StandInLauncher game = StandInLauncher.start(dir, true);   // true = with the client (local player, screens)
 *   game.run("join Dev"); List&lt;String&gt; out = game.run("/wallet");  game.stop();
 * </pre>
 * Mod loading (finding the mod, constructing it, registration and the other mod-bus events, mixins) happens
 * ONCE per JVM, on the first start: registries are static and hold the mod's entries for the JVM's life.
 * Each start then makes a fresh world: configs, server, level, data packs, commands, players and client.
 * Starting again in the same JVM is safe (the previous game is stopped first). The first start decides the
 * side: a JVM first started without the client (Dist.DEDICATED_SERVER) cannot later start with one.
 * The game ticks only when told: every console line is followed by one tick plus up to 20 more while queued
 * work (enqueueWork of payloads, server.execute, client tell) is pending; "tick n" runs exactly n ticks.
 * Extra stand-in mods present in ModList: system property standin.mods (comma list, default "justquests,jei"), read at each start.
 */
public final class StandInLauncher {
    static final Gson GSON = new Gson();
    private static StandInMods boot;
    private static StandInLauncher current;

    // ------------------------------------------------------------------ per game
    private final Path gameDir;
    private final Path worldDir;
    private final boolean withClient;
    private final boolean echo;
    private final List<CommentedFileConfig> openConfigs = new ArrayList<>();
    private final Map<String, List<CustomPacketPayload>> clientbound = new LinkedHashMap<>();
    private final List<CustomPacketPayload> serverbound = new ArrayList<>();
    private final List<String> startLines = new ArrayList<>();
    private List<String> capture = startLines;
    private MinecraftServer server;
    private ServerLevel overworld;
    private Commands commands;
    private List<IGlobalLootModifier> lootModifiers = List.of();
    private Minecraft minecraft;
    private final Map<net.minecraft.world.entity.EntityType<?>, Object> entityRenderers = new LinkedHashMap<>();
    private final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, Object> blockEntityRenderers = new LinkedHashMap<>();
    private EntityModelSet entityModels;
    private LocalPlayer localPlayer;
    private ServerPlayer localServerPlayer;
    private String currentPlayer;
    private String hostName;
    private boolean running;

    private StandInLauncher(Path gameDir, boolean withClient, boolean echo) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.worldDir = this.gameDir.resolve("saves").resolve("world");
        this.withClient = withClient;
        this.echo = echo;
    }

    /** Starts the game in gameDir (created if needed); echo=false keeps printed lines out of System.out. */
    public static synchronized StandInLauncher start(Path gameDir, boolean withClient) {
        return start(gameDir, withClient, Boolean.getBoolean("standin.echo"));
    }

    public static synchronized StandInLauncher start(Path gameDir, boolean withClient, boolean echo) {
        if (current != null && current.running) current.stop();
        bootOnce(withClient);
        boot.addStandInMods();
        StandInLauncher game = new StandInLauncher(gameDir, withClient, echo);
        current = game;
        game.startGame();
        return game;
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "run");
        boolean client = !(args.length > 1 && args[1].equalsIgnoreCase("server"));
        StandInLauncher game = start(dir, client, true);
        if (args.length > 1 && args[1].equalsIgnoreCase("gametest")) {   // <dir> gametest [filter]: run the game tests, exit 1 on a failure
            List<String> out = game.run("gametest" + (args.length > 2 ? " " + args[2] : ""));
            game.stop();
            System.exit(out.isEmpty() || !out.get(out.size() - 1).endsWith(" 0 failed") ? 1 : 0);
        }
        game.run("join Dev");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        System.out.print("> ");
        System.out.flush();
        while (game.running && (line = in.readLine()) != null) {
            game.run(line);
            if (game.running) {
                System.out.print("> ");
                System.out.flush();
            }
        }
        if (game.running) game.stop();
    }

    // ------------------------------------------------------------------ public API

    /** Runs one console line (then one tick) and returns the lines printed for it. */
    public synchronized List<String> run(String line) {
        List<String> out = new ArrayList<>();
        capture = out;
        try {
            String l = line.strip();
            if (!l.isEmpty()) {
                if (!running) throw new ConsoleError("The game is stopped");
                server.setServerThread(Thread.currentThread());
                boolean ticked = execute(l);
                if (running && !ticked) settle();
            }
        } catch (Throwable t) {
            fail(t);
        } finally {
            capture = new ArrayList<>();
        }
        return out;
    }

    /** Runs several lines, returning everything printed. */
    public List<String> runAll(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.addAll(run(l));
        return out;
    }

    public MinecraftServer server() { return server; }
    public ServerLevel level() { return overworld; }
    public Path gameDir() { return gameDir; }
    public Path worldDir() { return worldDir; }
    public boolean isRunning() { return running; }
    /** Lines printed while starting (before the first run). */
    public List<String> startLines() { return Collections.unmodifiableList(startLines); }

    /** The server-side player of that name, or null. */
    public ServerPlayer player(String name) { return server.getPlayerList().getPlayerByName(name); }

    /** The player typed lines act as. */
    public ServerPlayer currentPlayer() { return currentPlayer == null ? null : player(currentPlayer); }

    /** The client (null when started without one) and its player (the first to join). */
    public Minecraft minecraft() { return minecraft; }
    public LocalPlayer localPlayer() { return localPlayer; }

    /** Payloads the server sent to that player's client, oldest first (also those the local client handled). */
    public List<CustomPacketPayload> payloadsTo(String name) {
        return Collections.unmodifiableList(clientbound.getOrDefault(name.toLowerCase(Locale.ROOT), List.of()));
    }

    /** Payloads the local client sent to the server, oldest first. */
    public List<CustomPacketPayload> payloadsToServer() { return Collections.unmodifiableList(serverbound); }

    public void tick(int n) { for (int i = 0; i < n; i++) tick(); }

    /** One tick, then more (at most 20) while either side still has queued work, so replies to a line arrive with it. */
    public synchronized void settle() {
        tick();
        for (int i = 0; i < 20 && running && (server.hasPendingTasks() || (minecraft != null && minecraft.hasPendingTasks())); i++) tick();
    }

    /** Holders found by the scan, for the game-test runner and the JEI stand-in. */
    public static List<Class<?>> gameTestHolders() { return boot == null ? List.of() : boot.gameTestHolders; }
    public static List<Class<?>> jeiPlugins() { return boot == null ? List.of() : boot.jeiPlugins; }
    public static List<IEventBus> modBuses() { return boot == null ? List.of() : List.copyOf(boot.modBuses.values()); }

    /** Saves the world's data (saved data, the blocks set since generation with their block entities, and players). */
    public synchronized void save() {
        for (ServerLevel l : server.getAllLevels()) l.getDataStorage().save();
        saveBlocks();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) savePlayer(p);
    }

    /** The changed blocks of the overworld's chunks (<world>/blocks.dat): each state by name and properties, and its block entity. */
    private void saveBlocks() {
        ListTag blocks = new ListTag();
        for (var chunk : overworld.getChunkSource().loadedChunks()) for (BlockPos pos : chunk.changedBlocks()) {
            BlockState state = chunk.getBlockState(pos);
            CompoundTag b = new CompoundTag(), props = new CompoundTag();
            b.putLong("pos", pos.asLong());
            b.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            state.getValues().forEach((p, v) -> props.putString(p.getName(), valueName(p, v)));
            b.put("Properties", props);
            var be = chunk.getBlockEntity(pos);
            if (be != null) b.put("block_entity", be.saveWithFullMetadata(server.registryAccess()));
            blocks.add(b);
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", blocks);
        try {
            NbtIo.writeCompressed(root, worldDir.resolve("blocks.dat"));
        } catch (IOException e) {
            warn("Could not save the blocks: " + e);
        }
    }

    /** Puts the saved blocks back in their chunks, as chunks load: the block entities load their data, then onLoad runs. */
    private void loadBlocks() throws IOException {
        Path f = worldDir.resolve("blocks.dat");
        if (!Files.exists(f)) return;
        ListTag blocks = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap()).getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i), props = b.getCompound("Properties");
            BlockPos pos = BlockPos.of(b.getLong("pos"));
            BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(b.getString("Name"))).defaultBlockState();
            for (String k : props.getAllKeys()) state = withValue(state, state.getBlock().getStateDefinition().getProperty(k), props.getString(k));
            overworld.getChunkAt(pos).setBlockState(pos, state);
            var be = b.contains("block_entity") ? net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, state,
                    b.getCompound("block_entity"), server.registryAccess()) : null;
            if (be == null) continue;
            overworld.setBlockEntity(be);
            be.onLoad();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(Property p, Comparable v) { return p.getName(v); }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String value) {
        return p == null ? state : p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }

    /** Players leave, the world is saved, ServerStoppedEvent fires and the client closes. */
    public synchronized void stop() {
        if (!running) return;
        List<String> out = capture;
        try {
            for (ServerPlayer p : new ArrayList<>(server.getPlayerList().getPlayers())) leave(p);
            save();
            // ServerStoppedEvent is the only stop event posted; NeoForge posts ServerStoppingEvent
            // before shutting the server down, and that event never fires here.
            post(new ServerStoppedEvent(server));
        } finally {
            running = false;
            if (minecraft != null) {
                mezz.jei.library.runtime.JeiRuntime.stop();
                minecraft.stop();
            }
            for (CommentedFileConfig c : openConfigs) c.close();
            ServerLifecycleHooks.setCurrentServer(null);
            PacketDistributor.transport = null;
            LootTableReward.roller = null;
            com.erikedits.justquests.data.PlayerQuestData.clearAll();
            if (current == this) current = null;
            out.add("Stopped.");
            if (echo) System.out.println("Stopped.");
        }
    }

    // ------------------------------------------------------------------ start

    private void startGame() {
        try {
            Files.createDirectories(worldDir.resolve("data"));
            Files.createDirectories(worldDir.resolve("datapacks"));
            FMLPaths.root = gameDir;
            loadConfigs();
            server = new MinecraftServer(gameDir, worldDir, !withClient);
            server.setServerThread(Thread.currentThread());
            RegistryAccess access = new RegistryAccess();
            server.setRegistryAccess(access);
            server.setWorldData(new WorldData("world", new WorldOptions(seed()), FeatureFlagSet.of("vanilla")));
            server.setPotionBrewing(PotionBrewing.bootstrap());
            server.setStructureManager(new StructureTemplateManager());
            server.setConsoleListener(c -> out("[Server] " + c.getString()));
            Holder<Biome> plains = BuiltInRegistries.registry(Registries.BIOME)
                    .getHolder(ResourceLocation.withDefaultNamespace("plains")).map(h -> (Holder<Biome>) h).orElseThrow();
            // The ground is superflat; the noise settings from the data packs say what the dimension is made of.
            ChunkGenerator flat = ChunkGenerator.flat(new BiomeSource(Set.of(plains)));
            var noise = StandInData.overworldSettings(new ResourceManager(packs()));
            overworld = new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, noise == null ? flat
                    : new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(flat.getBiomeSource(), flat.layers(), Holder.direct(noise)),
                    new DimensionDataStorage(worldDir.resolve("data"), access));
            // This is the only level the server gets: a vanilla server also creates the Nether and
            // the End, but here only the overworld exists, ticks and is saved.
            server.addLevel(overworld);
            ServerLifecycleHooks.setCurrentServer(server);
            PacketDistributor.transport = new Wire();
            LootTableReward.roller = this::rollRewardTable;
            running = true;
            loadData(false);
            loadBlocks();
            registerCommands();
            if (withClient) startClient();
            // ServerStartedEvent is the only server start event posted; NeoForge also posts
            // ServerAboutToStartEvent and ServerStartingEvent earlier in startup, which do not
            // fire here.
            post(new ServerStartedEvent(server));
            out("Started " + boot.modSummary() + " in " + gameDir + (withClient ? " (client)" : " (server only)"));
        } catch (RuntimeException | IOException e) {
            running = false;
            ServerLifecycleHooks.setCurrentServer(null);
            throw new IllegalStateException("The stand-in game failed to start: " + e, e);
        } finally {
            capture = new ArrayList<>();
        }
    }

    private long seed() {
        Path f = worldDir.resolve("seed.txt");
        try {
            if (Files.exists(f)) return Long.parseLong(Files.readString(f).strip());
            long s = new java.util.Random().nextLong();
            Files.writeString(f, Long.toString(s));
            return s;
        } catch (IOException | NumberFormatException e) {
            return 0L;
        }
    }

    /** SERVER configs per world, CLIENT and COMMON ones per game directory; written with defaults when absent. */
    private void loadConfigs() throws IOException {
        for (ModContainer c : boot.containers) {
            for (ModConfig cfg : c.getConfigs()) {
                Path file = switch (cfg.getType()) {
                    case SERVER -> worldDir.resolve("serverconfig").resolve(cfg.getFileName());
                    case CLIENT -> {
                        if (!withClient) yield null;
                        yield gameDir.resolve("config").resolve(cfg.getFileName());
                    }
                    default -> gameDir.resolve("config").resolve(cfg.getFileName());
                };
                if (file == null) continue;
                Files.createDirectories(file.getParent());
                CommentedFileConfig fc = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
                if (Files.exists(file)) fc.load();
                // No ModConfigEvent.Loading or Reloading is posted after the spec accepts the
                // file, while NeoForge fires one on the mod's bus when a config loads; COMMON and
                // STARTUP files are also read again at each start here rather than once during mod
                // loading.
                int fixed = cfg.getSpec().acceptConfig(fc);
                if (fixed > 0 || !Files.exists(file)) fc.save();
                openConfigs.add(fc);
            }
        }
    }

    private void registerCommands() {
        commands = new Commands();
        // Give is the only vanilla command registered; the game's other built-in commands such as
        // /tp, /time or /gamemode are unknown to this dispatcher, and only the mod's
        // RegisterCommandsEvent handlers add more.
        net.minecraft.server.commands.GiveCommand.register(commands.getDispatcher(), new CommandBuildContext());
        post(new RegisterCommandsEvent(commands.getDispatcher(), new CommandBuildContext()));
        server.setCommands(commands);
    }

    // ------------------------------------------------------------------ data packs

    /** The data packs: every data/ folder on the class path, then each folder in <world>/datapacks/ with a pack.mcmeta. */
    private List<Path> packs() {
        List<Path> packs = new ArrayList<>(boot.dataRoots);
        try (var dirs = Files.list(worldDir.resolve("datapacks"))) {
            dirs.filter(d -> Files.isRegularFile(d.resolve("pack.mcmeta"))).sorted().forEach(packs::add);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return packs;
    }

    /** Loads the data packs: tags, registries from data, recipes, loot, data maps, listeners. */
    private void loadData(boolean isReload) {
        ResourceManager rm = new ResourceManager(packs());
        StandInData.loadDamageTypes(rm);
        StandInData.bindTags(rm);
        RecipeManager recipes = new RecipeManager();
        recipes.replaceAll(StandInData.json(rm, "recipe"));
        server.setRecipeManager(recipes);
        ReloadableServerRegistries.Holder loot = new ReloadableServerRegistries.Holder();
        StandInData.json(rm, "loot_table").forEach((id, j) -> {
            if (j.isJsonObject()) loot.putLootTable(id, new LootTable(j.getAsJsonObject()));
        });
        server.setReloadableRegistries(loot);
        StandInData.loadStructures(rm, server.getStructureManager());
        lootModifiers = StandInData.loadLootModifiers(rm, server.registryAccess());
        for (DataMapType<?, ?> t : boot.dataMapTypes) StandInData.loadDataMap(rm, t, server.registryAccess());
        StandInData.json(rm, "advancement").forEach((id, j) -> {
            if (j.isJsonObject()) server.getAdvancements().add(new net.minecraft.advancements.AdvancementHolder(id,
                    net.minecraft.advancements.Advancement.fromJson(j.getAsJsonObject())));
        });
        if (ModList.get().isLoaded("justquests")) {
            QuestManager.INSTANCE.load(StandInData.json(rm, "justquests/quests"));
            if (localPlayer != null) com.erikedits.justquests.network.ClientQuestData.sync(QuestManager.INSTANCE.getQuests());
        }
        AddReloadListenerEvent ev = post(new AddReloadListenerEvent());
        // Each listener runs here on the calling thread, prepare and apply back to back; the game
        // runs a reload listener's prepare step on a background executor and its apply step on the
        // main thread.
        for (SimpleJsonResourceReloadListener l : ev.getListeners()) l.reload(rm, ProfilerFiller.EMPTY);
        if (isReload) {
            registerCommands();
            post(new OnDatapackSyncEvent(server.getPlayerList(), null));
        }
    }

    // ------------------------------------------------------------------ loot

    /** Rolls a loot table, then applies the global loot modifiers, as the game does. */
    public ObjectArrayList<ItemStack> rollLoot(ResourceLocation table, LootParams params) {
        LootTable t = server.reloadableRegistries().getLootTable(ResourceKey.create(Registries.LOOT_TABLE, table));
        ObjectArrayList<ItemStack> items = t.getRandomItems(params);
        LootContext ctx = new LootContext(params, params.getLevel().getRandom(), table);
        for (IGlobalLootModifier m : lootModifiers) items = m.apply(items, ctx);
        return items;
    }

    private void rollRewardTable(ServerPlayer player, ResourceLocation table) {
        rollRewardTable(player, table, s -> {});
    }

    /** The player opens loot (a reward, a container with a loot table): rolled with the player as this entity, given to them. */
    private void rollRewardTable(ServerPlayer player, ResourceLocation table, Consumer<ItemStack> seen) {
        LootParams params = new LootParams.Builder(player.serverLevel())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withLuck(0).create(null);
        for (ItemStack s : rollLoot(table, params)) {
            seen.accept(s.copy());
            if (!player.getInventory().add(s)) player.drop(s, false);
        }
    }

    // ------------------------------------------------------------------ players

    /** A player joins the world. The first to join is the host: operator, and the client's player when there is a client. */
    public synchronized ServerPlayer join(String name) {
        // A second join under a name already in the game is refused here, whereas the game
        // disconnects the earlier session and lets the new login in.
        if (player(name) != null) throw new ConsoleError(name + " is already in the game");
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer sp = new ServerPlayer(server, overworld, profile);
        if (hostName == null) hostName = name;
        boolean first = hostName.equals(name);
        // The host gets level 4 and everyone else 0, with no ops list read; the game takes
        // operator levels from the server's ops list.
        sp.setPermissionLevel(first ? 4 : 0);
        // Every player appears at column 0,0, on top of the highest motion-blocking block and
        // centered in it, while the game places new players around the world spawn, spread by the
        // spawnRadius game rule.
        BlockPos spawn = new BlockPos(0, overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        sp.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        loadPlayer(sp);
        boolean local = first && withClient;
        sp.setMessageListener(m -> {
            if (local && localPlayer != null) localPlayer.displayClientMessage(m.text(), m.actionBar());
            else printMessage(name, m.text(), m.actionBar());
        });
        if (local) {
            localServerPlayer = sp;
            makeLocalPlayer(profile);
        }
        server.getPlayerList().placeNewPlayer(sp);
        post(new OnDatapackSyncEvent(server.getPlayerList(), sp));
        post(new PlayerEvent.PlayerLoggedInEvent(sp));
        if (local) {
            syncInventory();
            post(new ClientPlayerNetworkEvent.LoggingIn(localPlayer));
            if (ModList.get().isLoaded("justquests")) com.erikedits.justquests.network.ClientQuestData.sync(QuestManager.INSTANCE.getQuests());
        }
        if (currentPlayer == null) currentPlayer = name;
        out(name + " joined the game");
        return sp;
    }

    private void leave(ServerPlayer sp) {
        post(new PlayerEvent.PlayerLoggedOutEvent(sp));
        savePlayer(sp);
        server.getPlayerList().remove(sp);
        if (sp == localServerPlayer && minecraft != null) {
            post(new ClientPlayerNetworkEvent.LoggingOut(localPlayer));
            minecraft.player = null;
            localPlayer = null;
            localServerPlayer = null;
        }
        if (sp.getGameProfile().getName().equals(currentPlayer)) {
            List<ServerPlayer> left = server.getPlayerList().getPlayers();
            currentPlayer = left.isEmpty() ? null : left.get(0).getGameProfile().getName();
        }
        out(sp.getGameProfile().getName() + " left the game");
    }

    private void printMessage(String name, Component text, boolean actionBar) {
        out("[" + name + "] " + (actionBar ? "(action bar) " : "") + text.getString());
    }

    /** Player files: position, persistent data, inventory and the serializable attachments (<world>/playerdata/<uuid>.dat). */
    private void savePlayer(ServerPlayer p) {
        try {
            CompoundTag tag = p.saveWithoutId(new CompoundTag());
            ListTag inv = new ListTag();
            Inventory inventory = p.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack s = inventory.getItem(i);
                if (s.isEmpty()) continue;
                CompoundTag st = new CompoundTag();
                st.putInt("Slot", i);
                inv.add(s.save(server.registryAccess(), st));
            }
            tag.put("Inventory", inv);
            tag.putInt("SelectedItemSlot", inventory.selected);
            CompoundTag att = new CompoundTag();
            RegistryOps<Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            Registry<AttachmentType<?>> reg = BuiltInRegistries.registry(NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
            p.attachments().forEach((type, value) -> {
                ResourceLocation id = reg.getKey(type);
                if (id == null || type.codec() == null) return;
                @SuppressWarnings("unchecked") Codec<Object> c = (Codec<Object>) type.codec();
                c.encodeStart(ops, value).ifSuccess(t -> att.put(id.toString(), t))
                        .ifError(e -> warn("Attachment " + id + " of " + p.getScoreboardName() + " not saved: " + e.message()));
            });
            tag.put("neoforge:attachments", att);
            Path dir = worldDir.resolve("playerdata");
            Files.createDirectories(dir);
            NbtIo.writeCompressed(tag, dir.resolve(p.getStringUUID() + ".dat"));
        } catch (IOException e) {
            warn("Could not save player " + p.getScoreboardName() + ": " + e);
        }
    }

    private void loadPlayer(ServerPlayer p) {
        Path f = worldDir.resolve("playerdata").resolve(p.getStringUUID() + ".dat");
        if (!Files.exists(f)) return;
        try {
            CompoundTag tag = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
            p.load(tag);
            ListTag inv = tag.getList("Inventory", Tag.TAG_COMPOUND);
            for (int i = 0; i < inv.size(); i++) {
                CompoundTag st = inv.getCompound(i);
                p.getInventory().setItem(st.getInt("Slot"), ItemStack.parseOptional(server.registryAccess(), st));
            }
            p.getInventory().selected = tag.getInt("SelectedItemSlot");
            CompoundTag att = tag.getCompound("neoforge:attachments");
            RegistryOps<Tag> ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            Registry<AttachmentType<?>> reg = BuiltInRegistries.registry(NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
            for (String key : att.getAllKeys()) {
                AttachmentType<?> type = reg.get(ResourceLocation.parse(key));
                if (type == null || type.codec() == null) continue;
                @SuppressWarnings("unchecked") AttachmentType<Object> t = (AttachmentType<Object>) type;
                DataResult<Object> r = t.codec().parse(ops, att.get(key));
                if (r.isSuccess()) p.setData(t, r.getOrThrow());
                else warn("Attachment " + key + " of " + p.getScoreboardName() + " not loaded: " + r.error().map(DataResult.Error::message).orElse("?"));
            }
        } catch (IOException | RuntimeException e) {
            warn("Could not load player " + p.getScoreboardName() + ": " + e);
        }
    }

    // ------------------------------------------------------------------ client

    private void startClient() {
        minecraft = new Minecraft(gameDir.toFile());
        minecraft.setSingleplayerServer(server);
        minecraft.getToasts().setListener(t -> out("[toast] " + t.text()));
        for (KeyMapping k : boot.keyMappings) minecraft.options.addKeyMapping(k);
        for (LayeredDraw.Layer l : boot.guiLayers.values()) minecraft.hud.add(l);
        for (ModelResourceLocation m : boot.models) minecraft.getModelManager().register(m);
        EntityModelSet models = entityModels = new EntityModelSet();
        boot.layerDefinitions.forEach((loc, def) -> models.register(loc, def.get()));
        var ectx = new EntityRendererProvider.Context(models, minecraft.getItemRenderer());
        boot.entityRenderers.forEach((type, provider) -> entityRenderers.put(type, provider.create(ectx)));
        var bctx = new BlockEntityRendererProvider.Context(models, minecraft.getItemRenderer(), minecraft.getModelManager());
        boot.blockEntityRenderers.forEach((type, provider) -> blockEntityRenderers.put(type, provider.create(bctx)));
        startJei();
    }

    /** With JEI present, its runtime starts and every @JeiPlugin class is constructed and handed it. */
    private void startJei() {
        if (!ModList.get().isLoaded("jei")) return;
        List<mezz.jei.api.IModPlugin> plugins = new ArrayList<>();
        for (Class<?> c : boot.jeiPlugins) {
            try {
                plugins.add((mezz.jei.api.IModPlugin) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                warn("JEI plugin " + c.getName() + " not loaded: " + e);
            }
        }
        mezz.jei.library.runtime.JeiRuntime.start(plugins);
    }

    private void makeLocalPlayer(GameProfile profile) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, DimensionType.OVERWORLD, server.registryAccess(),
                ChunkGenerator.flat(overworld.getChunkSource().getGenerator().getBiomeSource()));
        ClientPacketListener connection = new ClientPacketListener(new ClientPacketListener.Link() {
            public void command(String command) { runCommand(localServerPlayer, "/" + command); }
            public void chat(String message) { StandInLauncher.this.chat(localServerPlayer, message); }
            public void respawn() { post(new PlayerEvent.PlayerRespawnEvent(localServerPlayer, false)); }
        });
        localPlayer = new LocalPlayer(level, profile, connection);
        localPlayer.setUUID(profile.getId());
        localPlayer.setMessageListener(m -> printMessage(profile.getName(), m.text(), m.actionBar()));
        localPlayer.moveTo(localServerPlayer.getX(), localServerPlayer.getY(), localServerPlayer.getZ(), 0, 0);
        minecraft.level = level;
        minecraft.player = localPlayer;
        level.addFreshEntity(localPlayer);
    }

    /** The server's view of the local player's inventory is copied to the client, as the game's slot packets would. */
    private void syncInventory() {
        if (localPlayer == null || localServerPlayer == null) return;
        Inventory from = localServerPlayer.getInventory(), to = localPlayer.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack a = from.getItem(i), b = to.getItem(i);
            if (!ItemStack.matches(a, b)) to.setItem(i, a.copy());
        }
        to.selected = from.selected;
        localPlayer.experienceLevel = localServerPlayer.experienceLevel;
        localPlayer.totalExperience = localServerPlayer.totalExperience;
        localPlayer.experienceProgress = localServerPlayer.experienceProgress;
        localPlayer.setPermissionLevel(localServerPlayer.getPermissionLevel());
    }

    /** The client's entity and block-entity renderers, built from the registered providers, and its baked model layers. */
    public Map<net.minecraft.world.entity.EntityType<?>, Object> entityRenderers() { return Collections.unmodifiableMap(entityRenderers); }
    public Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, Object> blockEntityRenderers() {
        return Collections.unmodifiableMap(blockEntityRenderers);
    }
    public EntityModelSet entityModels() { return entityModels; }

    /** Paints a frame (HUD and screen) and returns it; null without a client. */
    public GuiGraphics renderFrame() {
        return minecraft == null ? null : minecraft.renderFrame(DeltaTracker.ONE);
    }

    // ------------------------------------------------------------------ ticking

    /** One game tick: the server (tasks, time, entities, players, block entities), then the client. */
    public synchronized void tick() {
        if (!running) return;
        server.setServerThread(Thread.currentThread());
        post(new ServerTickEvent.Pre(server));
        for (ServerLevel l : server.getAllLevels()) {
            // Day time advances every tick regardless of the doDaylightCycle game rule; the game
            // moves it forward only while that rule is true.
            l.setGameTime(l.getGameTime() + 1);
            l.setDayTime(l.getDayTime() + 1);
        }
        server.tickServer();
        for (ServerLevel l : server.getAllLevels()) {
            l.tickBlockEntities();
            pickUpItems(l);
            l.pruneEntities();
        }
        post(new ServerTickEvent.Post(server));
        if (minecraft != null && running) {
            syncInventory();
            post(new ClientTickEvent.Pre());
            minecraft.tick();
            if (minecraft.level != null) {
                for (Entity e : new ArrayList<>(minecraft.level.getAllEntities())) {
                    if (e.isRemoved()) continue;
                    if (e instanceof Player p) post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(p));
                    e.tick();
                    if (e instanceof Player p) post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(p));
                }
                minecraft.level.pruneEntities();
                minecraft.level.setGameTime(overworld.getGameTime());
                minecraft.level.setDayTime(overworld.getDayTime());
            }
            post(new ClientTickEvent.Post());
        }
    }

    /** Item entities touching a player are picked up. */
    private static void pickUpItems(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, Level.boxOf(p).inflate(1.0, 0.5, 1.0)))
                if (!item.isRemoved()) item.playerTouch(p);
        }
    }

    // ------------------------------------------------------------------ console

    /** Runs one line; returns true when it ticked by itself. */
    private boolean execute(String line) throws IOException {
        if (line.startsWith("/")) {
            ServerPlayer p = currentPlayer();
            if (p == null) {
                commands.performPrefixedCommand(server.createCommandSourceStack(), line);
            } else if (p == localServerPlayer && localPlayer != null) {
                localPlayer.connection.sendCommand(line.substring(1));
            } else {
                runCommand(p, line);
            }
            return false;
        }
        String[] a = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(arg(a, 1, "name"));
            case "as" -> {
                if (player(arg(a, 1, "name")) == null) throw new ConsoleError("No player " + a[1]);
                currentPlayer = player(a[1]).getGameProfile().getName();
                out("Now acting as " + currentPlayer);
            }
            case "leave" -> leave(a.length > 1 ? requirePlayer(a[1]) : me());
            case "say" -> chat(me(), rest);
            case "give" -> give(me(), item(arg(a, 1, "item")), a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "drop" -> {
                ItemStack s = new ItemStack(item(arg(a, 1, "item")), a.length > 2 ? Integer.parseInt(a[2]) : 1);
                String what = describe(s);
                me().drop(s, false);
                out("Dropped " + what + " at " + me().getScoreboardName() + "'s feet (picked up once its delay has ticked away)");
            }
            case "sneak" -> {
                boolean on = !arg(a, 1, "on|off").equalsIgnoreCase("off");
                me().setShiftKeyDown(on);
                if (me() == localServerPlayer && localPlayer != null) localPlayer.setShiftKeyDown(on);
                out(me().getScoreboardName() + (on ? " is sneaking" : " stopped sneaking"));
            }
            case "slot" -> {
                int s = Integer.parseInt(arg(a, 1, "slot"));
                if (!Inventory.isHotbarSlot(s)) throw new ConsoleError("Slot must be 0-8");
                me().getInventory().selected = s;
                out("Selected slot " + s + ": " + describe(me().getInventory().getSelected()));
            }
            case "inv", "inventory" -> printInventory(me());
            case "use" -> use(me());
            case "useon" -> useOn(me(), pos(a, 1));
            case "place" -> place(me(), pos(a, 1), new ItemStack(item(arg(a, 4, "item"))));
            case "menu" -> menu(me(), a.length > 1 ? a[1] : "");
            case "break" -> breakBlock(me(), pos(a, 1));
            case "interact" -> interact(me(), entity(rest));
            case "attack" -> {
                Entity e = entity(rest);
                boolean hit = me().attack(e);
                out(hit ? "Attacked " + e.getName().getString() : "The attack was cancelled");
            }
            case "entities" -> {
                for (Entity e : overworld.getAllEntities())
                    out("#" + e.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()) + " " + e.getName().getString()
                            + " at " + e.blockPosition().toShortString());
            }
            case "block" -> {
                BlockPos p = pos(a, 1);
                out(p.toShortString() + ": " + BuiltInRegistries.BLOCK.getKey(overworld.getBlockState(p).getBlock()));
            }
            case "tick" -> {
                tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                return true;
            }
            case "time" -> {
                long t = switch (arg(a, 1, "time")) {
                    case "day" -> 1000L;
                    case "noon" -> 6000L;
                    case "night" -> 13000L;
                    case "midnight" -> 18000L;
                    default -> Long.parseLong(a[1]);
                };
                for (ServerLevel l : server.getAllLevels()) l.setDayTime(t);
                out("Time set to " + t);
            }
            case "op" -> {
                ServerPlayer p = a.length > 1 ? requirePlayer(a[1]) : me();
                p.setPermissionLevel(a.length > 2 ? Integer.parseInt(a[2]) : 4);
                out(p.getScoreboardName() + " has permission level " + p.getPermissionLevel());
            }
            case "key" -> pressMapping(arg(a, 1, "mapping"));
            case "click" -> {
                Minecraft mc = requireClient();
                int button = a.length > 3 && a[3].chars().allMatch(Character::isDigit) ? Integer.parseInt(a[3]) : 0;
                int mods = modifiers(String.join("+", java.util.Arrays.asList(a).subList(3, a.length)).split("\\+"));
                holdModifiers(mc, mods, true);
                try {
                    mc.click(Double.parseDouble(arg(a, 1, "x")), Double.parseDouble(arg(a, 2, "y")), button);
                } finally {
                    holdModifiers(mc, mods, false);
                }
                out("Clicked at " + a[1] + "," + a[2] + (a.length > 3 ? " (" + String.join(" ", java.util.Arrays.asList(a).subList(3, a.length)) + ")" : ""));
            }
            case "hover" -> {
                requireClient().moveMouse(Double.parseDouble(arg(a, 1, "x")), Double.parseDouble(arg(a, 2, "y")));
                out("Mouse at " + a[1] + "," + a[2]);
            }
            case "bind" -> {
                KeyMapping k = mapping(arg(a, 1, "mapping"));
                k.setKey(com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(glfwKey(arg(a, 2, "key"))));
                out("Bound " + k.getName() + " to " + a[2]);
            }
            case "type" -> {
                Minecraft mc = requireClient();
                for (char c : rest.toCharArray()) mc.typeChar(c, 0);
                out("Typed \"" + rest + "\"");
            }
            case "press" -> {
                String[] parts = arg(a, 1, "key").split("\\+");
                int code = glfwKey(parts[parts.length - 1]);
                int mods = modifiers(parts);
                Minecraft mc = requireClient();
                holdModifiers(mc, mods, true);
                try {
                    mc.pressKey(code, 0, mods);
                } finally {
                    holdModifiers(mc, mods, false);
                }
                out("Pressed " + a[1]);
            }
            case "tp", "walk", "setblock", "explode", "piston", "spawn", "opac", "ftbchunks" -> {
                if (new StandInWorldLines(overworld, this::me, this::out, this::entity, e -> {
                    if (e == localServerPlayer && localPlayer != null) localPlayer.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), e.getXRot());
                }, this::tick).run(a)) return true;
            }
            case "gametest" -> runGameTests(a.length > 1 ? a[1] : "");
            case "screen" -> printScreen();
            case "shot" -> shot(arg(a, 1, "file"));
            case "reload" -> {
                loadData(true);
                out("Reloaded the data packs");
            }
            case "gamemode" -> {
                net.minecraft.world.level.GameType mode = net.minecraft.world.level.GameType.byName(arg(a, 1, "mode").toLowerCase(Locale.ROOT));
                if (mode == null) throw new ConsoleError("Unknown game mode " + a[1]);
                ServerPlayer p = a.length > 2 ? requirePlayer(a[2]) : me();
                p.setGameMode(mode);
                out(p.getScoreboardName() + "'s game mode is now " + mode.getName());
            }
            case "advance" -> advance(me(), ResourceLocation.parse(arg(a, 1, "advancement")));
            case "quest" -> quest(me(), arg(a, 1, "progress|finish|claim|grant"), ResourceLocation.parse(arg(a, 2, "quest")),
                    a.length > 3 ? Integer.parseInt(a[3]) : 1);
            case "loot" -> {
                ResourceLocation t = ResourceLocation.parse(arg(a, 1, "table"));
                if (!server.reloadableRegistries().getKeys(Registries.LOOT_TABLE).contains(t)) throw new ConsoleError("Unknown loot table " + t);
                List<String> got = new ArrayList<>();
                rollRewardTable(me(), t, s -> got.add(describe(s)));
                out("Opened loot " + t + (got.isEmpty() ? ": nothing" : ": " + String.join(", ", got)));
            }
            case "save" -> {
                save();
                out("Saved the world");
            }
            case "stop" -> {
                stop();
                return true;
            }
            case "help" -> out("Lines: /<command>, join <name>, as <name>, leave [name], say <text>, give <item> [n], drop <item> [n], sneak on|off, slot <n>, inv, use, "
                    + "useon <x y z>, menu [n|close], place <x y z> <item>, break <x y z>, interact <entity>, attack <entity>, entities, block <x y z>, "
                    + "tick [n], time <t|day|night>, op [name] [level], key <mapping>, bind <mapping> <key>, "
                    + "click <x> <y> [button] [shift|ctrl|alt], hover <x> <y>, type <text>, press [shift+|ctrl+|alt+]<key>, "
                    + "screen, shot <file.png>, gametest [name], gamemode <mode> [name], advance <id>, quest progress|finish|claim|grant <id> [n], "
                    + "loot <table>, reload, save, stop, tp <x y z>, walk <x z>, setblock <x y z> <block>, explode <x y z> [power] [entity], "
                    + "piston <x y z> [dir], spawn <type> <x y z> [natural|command|...], opac claim|unclaim, ftbchunks claim|unclaim");
            default -> throw new ConsoleError("Unknown line \"" + a[0] + "\" (try help)");
        }
        return false;
    }

    /**
     * DESIGN step 11: every @GameTest method of the @GameTestHolder classes (whose name contains filter) runs with a
     * GameTestHelper on its own area, one chunk apart, where its structure template (the holder's namespace; the
     * class name as prefix unless @PrefixGameTestTemplate(false)) is placed; one line a test, then "N passed, N failed".
     */
    private void runGameTests(String filter) {
        int passed = 0, failed = 0, area = 0;
        for (Class<?> holder : gameTestHolders()) {
            String ns = holder.getAnnotation(net.neoforged.neoforge.gametest.GameTestHolder.class).value();
            for (java.lang.reflect.Method m : holder.getDeclaredMethods()) {
                net.minecraft.gametest.framework.GameTest gt = m.getAnnotation(net.minecraft.gametest.framework.GameTest.class);
                if (gt == null || !(holder.getSimpleName() + "." + m.getName()).toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) continue;
                String prefix = holder.getSimpleName().toLowerCase(Locale.ROOT) + ".";
                var pre = m.isAnnotationPresent(net.neoforged.neoforge.gametest.PrefixGameTestTemplate.class) ? m.getAnnotation(net.neoforged.neoforge.gametest.PrefixGameTestTemplate.class)
                        : holder.getAnnotation(net.neoforged.neoforge.gametest.PrefixGameTestTemplate.class);
                ResourceLocation template = ResourceLocation.fromNamespaceAndPath(ns, (pre != null && !pre.value() ? "" : prefix)
                        + (gt.template().isEmpty() ? m.getName().toLowerCase(Locale.ROOT) : gt.template()));
                String problem;
                try {
                    var structure = server.getStructureManager().get(template).orElseThrow(
                            () -> new net.minecraft.gametest.framework.GameTestAssertException("Missing structure " + template));
                    int x = 1024 + 32 * area++, z = 1024;
                    BlockPos origin = new BlockPos(x, overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z), z);
                    // Each block of the first palette is set with its state and update flags 3,
                    // but the block-entity NBT stored with it is not applied, unlike the game's
                    // structure placement, which loads that data into the placed block entities.
                    for (var b : structure.palettes().get(0).blocks()) overworld.setBlock(origin.offset(b.pos()), b.state(), 3);
                    net.minecraft.gametest.framework.GameTestHelper helper = new net.minecraft.gametest.framework.GameTestHelper(overworld, origin);
                    m.setAccessible(true);
                    m.invoke(null, helper);
                    // A test passes only if it has already succeeded when its method returns: no
                    // ticks run in between, so a test that waits for later ticks fails here, while
                    // the game's runner keeps ticking a test until it succeeds or times out.
                    problem = helper.hasSucceeded() ? null : "ended without succeeding";
                } catch (Throwable t) {
                    Throwable c = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
                    problem = c instanceof net.minecraft.gametest.framework.GameTestAssertException ? c.getMessage() : c.toString();
                    if (!(c instanceof net.minecraft.gametest.framework.GameTestAssertException)) c.printStackTrace();
                }
                if (problem == null) passed++; else failed++;
                out((problem == null ? "PASS " : "FAIL ") + prefix + m.getName().toLowerCase(Locale.ROOT) + (problem == null ? "" : ": " + problem));
            }
        }
        out(passed + " passed, " + failed + " failed");
    }

    private static String arg(String[] a, int i, String what) {
        if (a.length <= i) throw new ConsoleError("Missing " + what);
        return a[i];
    }

    private ServerPlayer me() {
        ServerPlayer p = currentPlayer();
        if (p == null) throw new ConsoleError("No player (type: join <name>)");
        return p;
    }

    private ServerPlayer requirePlayer(String name) {
        ServerPlayer p = player(name);
        if (p == null) throw new ConsoleError("No player " + name);
        return p;
    }

    private Minecraft requireClient() {
        if (minecraft == null) throw new ConsoleError("No client in this game");
        return minecraft;
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new ConsoleError("Unknown item " + rl);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private static BlockPos pos(String[] a, int i) {
        return new BlockPos(Integer.parseInt(arg(a, i, "x")), Integer.parseInt(arg(a, i + 1, "y")), Integer.parseInt(arg(a, i + 2, "z")));
    }

    private static String describe(ItemStack s) {
        return s.isEmpty() ? "nothing" : s.getCount() + " " + s.getHoverName().getString() + " (" + BuiltInRegistries.ITEM.getKey(s.getItem()) + ")";
    }

    /** An entity by #id, by player name, or the nearest of an entity type (e.g. torletra:debt_collector). */
    private Entity entity(String ref) {
        if (ref.isEmpty()) throw new ConsoleError("Missing entity");
        if (ref.startsWith("#") || ref.chars().allMatch(Character::isDigit)) {
            Entity e = overworld.getEntity(Integer.parseInt(ref.replace("#", "")));
            if (e == null) throw new ConsoleError("No entity " + ref);
            return e;
        }
        ServerPlayer p = player(ref);
        if (p != null) return p;
        ResourceLocation type = ResourceLocation.parse(ref);
        Entity best = null;
        for (Entity e : overworld.getAllEntities()) {
            if (e.isRemoved() || !type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())) || e == me()) continue;
            if (best == null || e.distanceToSqr(me()) < best.distanceToSqr(me())) best = e;
        }
        if (best == null) throw new ConsoleError("No entity " + ref);
        return best;
    }

    public void runCommand(ServerPlayer p, String command) {
        commands.performPrefixedCommand(p.createCommandSourceStack(), command);
    }

    private void chat(ServerPlayer from, String message) {
        // Chat is sent as a system message with a "<name>" prefix and no ServerChatEvent is
        // posted, unlike NeoForge, where that event lets mods change or cancel a player's chat
        // message.
        Component line = Component.literal("<" + from.getScoreboardName() + "> " + message);
        server.getPlayerList().broadcastSystemMessage(line, false);
    }

    /** Advancements each player has made in this game (the game's player advancements, kept in memory). */
    private final Map<UUID, Set<ResourceLocation>> advancementsMade = new java.util.HashMap<>();

    /** The player makes an advancement from the data packs, as the game awards one: once, with AdvancementEarnEvent. */
    private void advance(ServerPlayer p, ResourceLocation id) {
        net.minecraft.advancements.AdvancementHolder adv = server.getAdvancements().get(id);
        if (adv == null) throw new ConsoleError("Unknown advancement " + id);
        // Advancements are awarded outright, with no criteria, and live only in this game's map:
        // they are not written with the player files and start empty at the next start, while the
        // game saves each player's advancements and awards one when its criteria are done.
        if (!advancementsMade.computeIfAbsent(p.getUUID(), u -> new java.util.HashSet<>()).add(id)) {
            out(p.getScoreboardName() + " already has the advancement " + id);
            return;
        }
        // The line is printed for every advancement, showing its title or else its id, while the
        // game announces in chat only advancements whose display asks for it, and only while the
        // announceAdvancements game rule is on.
        out(p.getScoreboardName() + " has made the advancement ["
                + adv.value().display().map(d -> d.getTitle().getString()).orElse(id.toString()) + "]");
        post(new net.neoforged.neoforge.event.entity.player.AdvancementEvent.AdvancementEarnEvent(p, adv));
    }

    /** JustQuests' quest flow for the player: progress adds to the objectives, finish, claim (a finished quest's rewards), grant (pick n). */
    private void quest(ServerPlayer p, String step, ResourceLocation id, int n) {
        com.erikedits.justquests.data.Quest q = QuestManager.INSTANCE.getQuests().get(id);
        if (q == null) throw new ConsoleError("Unknown quest " + id);
        var data = com.erikedits.justquests.data.PlayerQuestData.get(p);
        switch (step) {
            case "progress" -> out("Quest " + id + ": progress " + n + " -> finished now: "
                    + com.erikedits.justquests.progress.QuestProgressService.addProgress(p, id, n));
            case "finish" -> out("Quest " + id + ": finish -> " + com.erikedits.justquests.progress.QuestProgressService.finish(p, data, id, q));
            case "claim" -> out("Quest " + id + ": claim -> " + com.erikedits.justquests.progress.QuestProgressService.claim(p, data, id));
            case "grant" -> {
                com.erikedits.justquests.progress.QuestProgressService.grant(p, q, n - 1);
                out("Quest " + id + ": granted");
            }
            default -> throw new ConsoleError("Use: quest progress|finish|claim|grant <id> [n]");
        }
    }

    private void give(ServerPlayer p, Item item, int count) {
        ItemStack s = new ItemStack(item, count);
        String what = describe(s);
        if (!p.getInventory().add(s)) p.drop(s, false);
        out("Gave " + what + " to " + p.getScoreboardName());
    }

    private void printInventory(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (!inv.getItem(i).isEmpty()) out("slot " + i + (i == inv.selected ? "*" : "") + ": " + describe(inv.getItem(i)));
    }

    /** The held item is used: on the client first (the local player), then on the server. */
    private void use(ServerPlayer p) {
        if (p == localServerPlayer && localPlayer != null) {
            syncInventory();
            ItemStack held = localPlayer.getInventory().getSelected();
            if (!held.isEmpty()) held.getItem().use(localPlayer.level(), localPlayer, InteractionHand.MAIN_HAND);
        }
        ItemStack held = p.getInventory().getSelected();
        if (held.isEmpty()) {
            out("Nothing in hand");
            return;
        }
        String what = describe(held);
        // NeoForge posts PlayerInteractEvent.RightClickItem before an item is used, letting mods
        // cancel the use; here the item's use runs on both the client and the server without that
        // event.
        var result = held.getItem().use(p.level(), p, InteractionHand.MAIN_HAND);
        if (result.getObject() != held) p.getInventory().setItem(p.getInventory().selected, result.getObject());
        out("Used " + what + ": " + result.getResult());
    }

    /** Right-click on a block: the event, then the block's use, on the client (local player) and the server. */
    private void useOn(ServerPlayer p, BlockPos pos) {
        if (p == localServerPlayer && localPlayer != null) {
            syncInventory();
            localPlayer.level().setBlock(pos, overworld.getBlockState(pos), Level.UPDATE_ALL);
            useOnSide(localPlayer, localPlayer.level(), pos);
        }
        InteractionResult r = useOnSide(p, p.level(), pos);
        out("Used block " + BuiltInRegistries.BLOCK.getKey(overworld.getBlockState(pos).getBlock()) + " at " + pos.toShortString() + ": " + r);
        // The block did nothing with the click: a held block item places its block on the clicked face (the top).
        ItemStack held = p.getInventory().getSelected();
        if (r == InteractionResult.PASS && !held.isEmpty() && held.getItem() instanceof BlockItem && place(p, pos.above(), held) && !p.isCreative()) held.shrink(1);
    }

    /** The open menu: "menu" lists its slots, "menu <n>" shift-clicks slot n (quickMoveStack), "menu close" closes it. */
    private void menu(ServerPlayer p, String arg) {
        var m = p.containerMenu;
        if (m == p.inventoryMenu) throw new ConsoleError("No menu open");
        if (arg.equals("close")) {
            p.closeContainer();
            out("Closed the menu");
        } else if (arg.isEmpty()) {
            for (var slot : m.slots) if (slot.hasItem()) out("menu slot " + slot.index + ": " + describe(slot.getItem()));
        } else {
            int i = Integer.parseInt(arg);
            if (i < 0 || i >= m.slots.size()) throw new ConsoleError("Menu slots are 0-" + (m.slots.size() - 1));
            String what = describe(m.getSlot(i).getItem());
            // quickMoveStack runs once per line; the game's shift-click repeats it while it keeps
            // returning a stack of the same item that is still in the slot, so one click may move
            // more than one line does here.
            ItemStack moved = m.stillValid(p) ? m.quickMoveStack(p, i) : ItemStack.EMPTY;
            m.broadcastChanges();
            out(moved.isEmpty() ? "Nothing moved from menu slot " + i : "Moved " + what + " from menu slot " + i);
        }
    }

    private static InteractionResult useOnSide(Player p, Level level, BlockPos pos) {
        ItemStack held = p.getInventory().getSelected();
        var ev = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, level, InteractionHand.MAIN_HAND, pos, held));
        if (ev.isCanceled()) return ev.getCancellationResult();
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Only the block's use without an item runs, always as a click on the top face at the
        // block's center; the game first tries the block's use with the held item and then, if
        // nothing handled the click, the item's useOn, which is never called here (block items are
        // placed by the caller instead).
        return BlockBehaviour.callUseWithoutItem(state, level, pos, p, hit);
    }

    /** Places the stack's block at pos (the stack is not used up here); true when placed. */
    private boolean place(ServerPlayer p, BlockPos pos, ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem bi)) throw new ConsoleError(BuiltInRegistries.ITEM.getKey(stack.getItem()) + " places no block");
        Block block = bi.getBlock();
        BlockState old = overworld.getBlockState(pos);
        BlockPlaceContext ctx = new BlockPlaceContext(overworld, p, InteractionHand.MAIN_HAND, stack, pos, Direction.UP,
                horizontal(p.getYRot()));
        BlockState state = block.getStateForPlacement(ctx);
        if (state == null) {
            out("Can't place " + BuiltInRegistries.BLOCK.getKey(block) + " there");
            return false;
        }
        // The block is set without checking that the block already at pos can be replaced or that
        // no entity is in the way, which the game's BlockItem placement checks; whatever was there
        // is overwritten and put back only if the place event is cancelled.
        overworld.setBlock(pos, state, Level.UPDATE_ALL);
        if (post(new BlockEvent.EntityPlaceEvent(overworld, pos, state, overworld.getBlockState(pos.below()), p)).isCanceled()) {
            overworld.setBlock(pos, old, Level.UPDATE_ALL);
            out("Placing " + BuiltInRegistries.BLOCK.getKey(block) + " at " + pos.toShortString() + " was cancelled");
            return false;
        }
        block.setPlacedBy(overworld, pos, state, p, stack);
        out("Placed " + BuiltInRegistries.BLOCK.getKey(block) + " at " + pos.toShortString());
        return true;
    }

    /** Breaks the block: BreakEvent, removal, then its loot-table drops (BlockDropsEvent) spawned as items. */
    private void breakBlock(ServerPlayer p, BlockPos pos) {
        BlockState state = overworld.getBlockState(pos);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (state.isAir()) {
            out("Nothing to break at " + pos.toShortString());
            return;
        }
        if (post(new BlockEvent.BreakEvent(overworld, pos, state, p)).isCanceled()) {
            out("Breaking " + id + " at " + pos.toShortString() + " was cancelled");
            return;
        }
        var be = overworld.getBlockEntity(pos);
        // Breaking here causes no tool wear, hunger exhaustion, statistics or experience, and the
        // block's playerWillDestroy and playerDestroy are not called; in the game a player's break
        // runs those steps, and playerDestroy is where drops are normally spawned.
        overworld.destroyBlock(pos, false);
        List<ItemEntity> drops = new ArrayList<>();
        if (!p.isCreative()) {
            ResourceKey<LootTable> table = state.getBlock().getLootTable();
            LootParams params = new LootParams.Builder(overworld)
                    .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                    .withParameter(LootContextParams.TOOL, p.getInventory().getSelected())
                    .withOptionalParameter(LootContextParams.THIS_ENTITY, p)
                    .withOptionalParameter(LootContextParams.BLOCK_STATE, state)
                    .withOptionalParameter(LootContextParams.BLOCK_ENTITY, be)
                    .create(null);
            if (table != null) for (ItemStack s : rollLoot(table.location(), params))
                drops.add(new ItemEntity(overworld, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, s));
        }
        BlockDropsEvent dev = post(new BlockDropsEvent(overworld, pos, state, drops, p));
        if (!dev.isCanceled()) for (ItemEntity e : dev.getDrops()) overworld.addFreshEntity(e);
        out("Broke " + id + " at " + pos.toShortString() + (dev.isCanceled() || dev.getDrops().isEmpty() ? "" : ", dropping "
                + String.join(", ", dev.getDrops().stream().map(e -> describe(e.getItem())).toList())));
    }

    private static Direction horizontal(float yRot) {
        int q = Math.floorMod(Math.round(yRot / 90.0F), 4);
        return new Direction[]{Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[q];
    }

    private void interact(ServerPlayer p, Entity target) {
        ItemStack held = p.getInventory().getSelected();
        var specific = post(new PlayerInteractEvent.EntityInteractSpecific(p, overworld, InteractionHand.MAIN_HAND, target, held));
        if (specific.isCanceled()) {
            out("Interacting with " + target.getName().getString() + ": " + specific.getCancellationResult());
            return;
        }
        var ev = post(new PlayerInteractEvent.EntityInteract(p, overworld, InteractionHand.MAIN_HAND, target, held));
        if (ev.isCanceled()) {
            out("Interacting with " + target.getName().getString() + ": " + ev.getCancellationResult());
            return;
        }
        // Only a Mob's interact runs and every other entity gives PASS; in the game the player's
        // interaction calls interact on any entity and, when that passes and the target is living,
        // the held item's interactLivingEntity.
        InteractionResult r = target instanceof Mob m ? m.interact(p, InteractionHand.MAIN_HAND) : InteractionResult.PASS;
        out("Interacted with " + target.getName().getString() + ": " + r);
    }

    private void pressMapping(String name) {
        KeyMapping found = mapping(name);
        found.click();
        out("Pressed key " + found.getName());
    }

    private KeyMapping mapping(String name) {
        requireClient();
        KeyMapping found = null;
        for (KeyMapping k : KeyMapping.ALL.values())
            if (k.getName().equals(name) || k.getName().endsWith("." + name)) found = k;
        if (found == null) throw new ConsoleError("No key mapping " + name);
        return found;
    }

    /** GLFW modifier bits (shift 1, ctrl 2, alt 4) named among the words ("shift", "ctrl", "alt"). */
    private static int modifiers(String[] words) {
        int mods = 0;
        for (String w : words) {
            switch (w.toLowerCase(Locale.ROOT)) {
                case "shift" -> mods |= 1;
                case "ctrl", "control" -> mods |= 2;
                case "alt" -> mods |= 4;
                default -> {}
            }
        }
        return mods;
    }

    /** Holds (or lets go of) the left shift, control and alt keys for a click or key press. */
    private static void holdModifiers(Minecraft mc, int mods, boolean down) {
        if ((mods & 1) != 0) mc.keyboardHandler.setDown(340, down);
        if ((mods & 2) != 0) mc.keyboardHandler.setDown(341, down);
        if ((mods & 4) != 0) mc.keyboardHandler.setDown(342, down);
    }

    private static int glfwKey(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        n = switch (n) {
            case "ESC" -> "ESCAPE";
            case "RETURN" -> "ENTER";
            case "BACKSPACE", "DEL" -> n.equals("DEL") ? "DELETE" : "BACKSPACE";
            default -> n;
        };
        Integer code = glfwKeys().get("GLFW_KEY_" + n);
        if (code == null) throw new ConsoleError("Unknown key " + name);
        return code;
    }

    private static Map<String, Integer> glfwKeyCodes;

    /** GLFW's key constants, read from its class file (loading the class would load the native library). */
    private static synchronized Map<String, Integer> glfwKeys() {
        if (glfwKeyCodes == null) {
            try (InputStream in = StandInLauncher.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
                if (in == null) throw new IllegalStateException("lwjgl-glfw is not on the class path");
                glfwKeyCodes = ClassAnnotations.intConstants(in.readAllBytes(), "GLFW_KEY_");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return glfwKeyCodes;
    }

    private void printScreen() {
        Minecraft mc = requireClient();
        GuiGraphics g = mc.renderFrame(DeltaTracker.ONE);
        if (mc.screen == null) out("No screen open (HUD only)");
        else out("Screen: " + mc.screen.getClass().getSimpleName() + " \"" + mc.screen.getTitle().getString() + "\"");
        for (GuiGraphics.Drawn d : g.drawn()) out("  " + d.kind() + " \"" + d.text() + "\" at " + d.x() + "," + d.y());
        if (mc.screen != null) for (GuiEventListener c : mc.screen.children()) {
            if (c instanceof AbstractWidget w)
                out("  widget " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\" at " + w.getX() + "," + w.getY()
                        + " size " + w.getWidth() + "x" + w.getHeight() + (w.isActive() ? "" : " (inactive)"));
            else out("  widget " + c.getClass().getSimpleName());
        }
    }

    private void shot(String file) throws IOException {
        Minecraft mc = requireClient();
        GuiGraphics g = mc.renderFrame(DeltaTracker.ONE);
        BufferedImage img = g.image();
        Path f = Path.of(file);
        if (!f.isAbsolute()) f = gameDir.resolve(f);
        if (f.getParent() != null) Files.createDirectories(f.getParent());
        ImageIO.write(img, "png", f.toFile());
        out("Saved screenshot " + f);
    }

    private void out(String s) {
        capture.add(s);
        if (echo) System.out.println(s);
    }

    private void fail(Throwable t) {
        Throwable c = t instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : t;
        out("Error: " + c);
        if (!(c instanceof ConsoleError || c instanceof NumberFormatException)) c.printStackTrace();
    }

    /** A console line that can't be done (bad arguments, no such player...): reported without a stack trace. */
    public static final class ConsoleError extends RuntimeException {
        public ConsoleError(String message) { super(message, null, false, false); }

        @Override public String toString() { return getMessage(); }
    }

    static void warn(String s) {
        System.err.println("[stand-in] " + s);
    }

    private static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    // ------------------------------------------------------------------ payloads

    /** The in-memory connection: payloads pass through their stream codec and reach the other side's handler. */
    private final class Wire implements PacketDistributor.Transport {
        @Override
        public void toClient(ServerPlayer player, CustomPacketPayload payload) {
            PayloadRegistrar.Registration<?> reg = registration(PayloadRegistrar.TO_CLIENT, payload, "client");
            CustomPacketPayload copy = roundTrip(reg, payload);
            clientbound.computeIfAbsent(player.getScoreboardName().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(copy);
            // Payloads to any player but the local one are only recorded: no client handles them
            // here, where in the game each player's own client would.
            if (player != localServerPlayer || localPlayer == null) return;
            Minecraft mc = minecraft;
            handle(reg, copy, localPlayer, mc::tell);
        }

        @Override
        public void toServer(CustomPacketPayload payload) {
            if (localServerPlayer == null) throw new IllegalStateException("No client player to send " + payload.type().id());
            PayloadRegistrar.Registration<?> reg = registration(PayloadRegistrar.TO_SERVER, payload, "server");
            CustomPacketPayload copy = roundTrip(reg, payload);
            serverbound.add(copy);
            handle(reg, copy, localServerPlayer, server::execute);
        }

        @Override
        public void toAllPlayers(CustomPacketPayload payload) {
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) toClient(p, payload);
        }

        private PayloadRegistrar.Registration<?> registration(Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> map,
                                                              CustomPacketPayload payload, String side) {
            PayloadRegistrar.Registration<?> reg = map.get(payload.type());
            if (reg == null) throw new IllegalStateException("No " + side + " handler registered for payload " + payload.type().id());
            return reg;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private CustomPacketPayload roundTrip(PayloadRegistrar.Registration<?> reg, CustomPacketPayload payload) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            StreamCodec codec = reg.codec();
            codec.encode(buf, payload);
            CustomPacketPayload back = (CustomPacketPayload) codec.decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return back;
        }

        private void handle(PayloadRegistrar.Registration<?> reg, CustomPacketPayload payload, Player receiver, Consumer<Runnable> queue) {
            IPayloadContext ctx = new IPayloadContext() {
                @Override public Player player() { return receiver; }

                @Override
                public CompletableFuture<Void> enqueueWork(Runnable work) {
                    CompletableFuture<Void> f = new CompletableFuture<>();
                    queue.accept(() -> {
                        try {
                            work.run();
                            f.complete(null);
                        } catch (Throwable t) {
                            f.completeExceptionally(t);
                            out("Error: handling " + payload.type().id() + ": " + t);
                            t.printStackTrace();
                        }
                    });
                    return f;
                }
            };
            reg.handle(payload, ctx);
        }
    }

    // ------------------------------------------------------------------ mod loading (once per JVM)

    private static synchronized void bootOnce(boolean withClient) {
        if (boot != null) {
            if (withClient && boot.dist != Dist.CLIENT)
                throw new IllegalStateException("This JVM loaded the mod without a client; it cannot start one now");
            return;
        }
        StandInMods b = new StandInMods(withClient ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        b.load();
        boot = b;
    }

}
