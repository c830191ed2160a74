// Stand-in for Minecraft: net.minecraft.server.MinecraftServer (the integrated server: levels, players, tasks).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements CommandSource {
    /** When the next tick is due; the mod pushes it back during long work so the watchdog stays calm. */
    public long nextTickTimeNanos = System.nanoTime();

    private final Path serverDirectory;
    private final Path worldPath;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PackRepository packRepository = new PackRepository();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Component> consoleLines = new ArrayList<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private RegistryAccess registryAccess;
    private ReloadableServerRegistries.Holder reloadableRegistries;
    private RecipeManager recipeManager;
    private StructureTemplateManager structureManager;
    private WorldData worldData;
    private PotionBrewing potionBrewing;
    private Difficulty difficulty = Difficulty.NORMAL;
    private Commands commands;
    private java.util.function.Consumer<Component> consoleListener = c -> System.out.println("[Server] " + c.getString());

    public MinecraftServer(Path serverDirectory, Path worldPath, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.worldPath = worldPath;
        this.dedicated = dedicated;
        this.profileCache = new GameProfileCache(serverDirectory.resolve("usercache.json"));
    }

    // --- set up by the host ---
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public void setServerThread(Thread thread) { this.serverThread = thread; }
    public void setRegistryAccess(RegistryAccess access) { this.registryAccess = access; }
    public void setReloadableRegistries(ReloadableServerRegistries.Holder holder) { this.reloadableRegistries = holder; }
    public void setRecipeManager(RecipeManager manager) { this.recipeManager = manager; }
    public void setStructureManager(StructureTemplateManager manager) { this.structureManager = manager; }
    public void setWorldData(WorldData data) { this.worldData = data; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    public void setPotionBrewing(PotionBrewing brewing) { this.potionBrewing = brewing; }
    public void setCommands(Commands commands) { this.commands = commands; }
    /** Where console lines go (the launcher prints and records them). */
    public void setConsoleListener(java.util.function.Consumer<Component> listener) { this.consoleListener = listener; }

    // --- what the mod reads ---
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public WorldData getWorldData() { return worldData; }
    public PotionBrewing potionBrewing() { return potionBrewing; }
    public Difficulty getDifficulty() { return difficulty; }
    public boolean isDedicatedServer() { return dedicated; }
    public int getPlayerCount() { return playerList.getPlayerCount(); }
    public PackRepository getPackRepository() { return packRepository; }
    public int getTickCount() { return tickCount; }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task for the server thread; it runs at the start of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Queues a task that always waits for the next tick. */
    public void tell(TickTask task) { tasks.add(task); }

    /** True when queued tasks wait for the next tick. */
    public boolean hasPendingTasks() { return !tasks.isEmpty(); }

    /**
     * Every task is run regardless of a TickTask's tick or of time left, while Minecraft holds a
     * TickTask back until its tick comes or time allows; Minecraft's execute also runs a task at
     * once on the server thread, where this stub always queues it.
     */
    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One server tick: queued tasks, then every level's entities. */
    public void tickServer() {
        tickCount++;
        runAllTasks();
        // Only entities tick here; Minecraft's tick also advances each level's time, weather and
        // blocks and autosaves.
        for (ServerLevel level : levels.values()) level.tickEntities();
        nextTickTimeNanos = System.nanoTime() + 50_000_000L;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Each message is kept in consoleLines and handed to the listener, whereas Minecraft's
        // server only writes it to its log.
        consoleLines.add(message);
        consoleListener.accept(message);
    }

    public List<Component> consoleLines() { return consoleLines; }
}
