// Stand-in for Minecraft: net.minecraft.client.Minecraft, the client: player, level, open screen, input and frame.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private final net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = new net.minecraft.client.renderer.block.BlockRenderDispatcher();
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** The HUD layers, drawn under the screen when the GUI is shown. */
    public final LayeredDraw hud = new LayeredDraw();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Window window = new Window(960, 576, 2);
    private final RenderTarget mainRenderTarget = new RenderTarget(960, 576);
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private MinecraftServer singleplayerServer;
    private GuiGraphics lastFrame;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    /** Closes the open screen (removed) and opens the new one (added, then init at the GUI size). */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            if (next != old) next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The connection to the server, or null when not in a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Window getWindow() { return window; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public ModelManager getModelManager() { return modelManager; }

    public net.minecraft.client.renderer.block.BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public SoundManager getSoundManager() { return soundManager; }

    public ToastComponent getToasts() { return toasts; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public void setSingleplayerServer(MinecraftServer server) { this.singleplayerServer = server; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** Queues work for the client thread; it runs on the next client tick. */
    public void tell(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    public void execute(Runnable task) { tell(task); }

    /** True when queued work waits for the next client tick. */
    public boolean hasPendingTasks() {
        synchronized (tasks) { return !tasks.isEmpty(); }
    }

    /** Runs the queued work, then the inventory key (opens the inventory screen), then ticks the open screen. */
    public void tick() {
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) break;
            r.run();
        }
        while (options.keyInventory.consumeClick()) {
            if (player != null && screen == null) setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player));
        }
        if (screen != null) screen.tick();
    }

    /** Paints one frame (HUD unless hidden, then the open screen) into the main render target. */
    public GuiGraphics renderFrame(DeltaTracker delta) {
        int w = window.getScreenWidth(), h = window.getScreenHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics g = new GuiGraphics(image, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF5A7A9A);
        double scale = window.getGuiScale();
        int mx = (int) (mouseHandler.xpos() / scale), my = (int) (mouseHandler.ypos() / scale);
        if (!options.hideGui && player != null) hud.render(g, delta);
        if (screen != null) {
            Screen shown = screen;
            float pt = delta.getGameTimeDeltaPartialTick(false);
            var pre = new ScreenEvent.Render.Pre(shown, g, mx, my, pt);
            NeoForge.EVENT_BUS.post(pre);
            if (!pre.isCanceled()) shown.render(g, mx, my, pt);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(shown, g, mx, my, pt));
        }
        mainRenderTarget.setImage(image);
        lastFrame = g;
        return g;
    }

    /** A key press from the keyboard: to the open screen, else to the key mappings bound to it. */
    public void pressKey(int key, int scan, int mods) {
        keyboardHandler.setDown(key, true);
        InputConstants.Key k = InputConstants.getKey(key, scan);
        KeyMapping.set(k, true);
        if (screen != null) {
            var pre = new ScreenEvent.KeyPressed.Pre(screen, key, scan, mods);
            NeoForge.EVENT_BUS.post(pre);
            if (!pre.isCanceled() && screen != null) screen.keyPressed(key, scan, mods);
        } else {
            KeyMapping.click(k);
        }
        keyboardHandler.setDown(key, false);
        KeyMapping.set(k, false);
    }

    public void typeChar(char ch, int mods) {
        if (screen != null) screen.charTyped(ch, mods);
    }

    /** A mouse click at GUI coordinates: pressed and released on the open screen. */
    public void click(double x, double y, int button) {
        double scale = window.getGuiScale();
        mouseHandler.setPosition(x * scale, y * scale);
        if (screen == null) return;
        screen.mouseMoved(x, y);
        // A frame is painted with the cursor there before the button goes down, as a player sees it.
        renderFrame(DeltaTracker.ONE);
        if (screen == null) return;
        screen.mouseClicked(x, y, button);
        if (screen != null) screen.mouseReleased(x, y, button);
    }

    /** The mouse moves to GUI coordinates (no button pressed): the open screen is told, and hovering shows on the next frame. */
    public void moveMouse(double x, double y) {
        double scale = window.getGuiScale();
        mouseHandler.setPosition(x * scale, y * scale);
        if (screen != null) screen.mouseMoved(x, y);
        renderFrame(DeltaTracker.ONE);
    }

    /** The last frame painted, or null. */
    public GuiGraphics lastFrame() { return lastFrame; }

    public boolean isRunning() { return running; }

    public void stop() { running = false; }
}
