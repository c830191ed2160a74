// Stand-in for FTB Chunks: the claim map screen, a grid of the chunks around the player.
package dev.ftb.mods.ftbchunks.client.gui;

import java.util.ArrayList;
import java.util.List;

import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/** Pressing a free chunk claims it, pressing one of the player's team unclaims it (on the integrated server). */
public class ChunkScreen extends Screen {
    private static final int RADIUS = 2, W = 84, H = 20, GAP = 4;
    private final List<Runnable> relabel = new ArrayList<>();

    public ChunkScreen() {
        super(Component.literal("FTB Chunks: Claim Map"));
    }

    public static void openChunkScreen() {
        Minecraft.getInstance().setScreen(new ChunkScreen());
    }

    @Override
    protected void init() {
        relabel.clear();
        if (minecraft.player == null) return;
        ChunkPos center = minecraft.player.chunkPosition();
        int left = width / 2 - ((2 * RADIUS + 1) * (W + GAP)) / 2, top = 30;
        for (int dz = -RADIUS; dz <= RADIUS; dz++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                ChunkPos pos = new ChunkPos(center.x + dx, center.z + dz);
                Button b = addRenderableWidget(Button.builder(label(pos), btn -> toggle(pos))
                        .bounds(left + (dx + RADIUS) * (W + GAP), top + (dz + RADIUS) * (H + GAP), W, H).build());
                relabel.add(() -> b.setMessage(label(pos)));
            }
        }
    }

    @Override
    public void tick() {
        relabel.forEach(Runnable::run);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 12, 0xFFFFFFFF);
    }

    /** "x,z owner" for a claimed chunk, "x,z -" for a free one. */
    private Component label(ChunkPos pos) {
        // With no integrated server the manager is null, so every chunk is labelled free, unlike
        // FTB Chunks, whose map shows claims from a dedicated server too.
        ClaimedChunkManager manager = manager();
        ClaimedChunk c = manager == null ? null : manager.getChunk(dimPos(pos));
        return Component.literal(pos.x + "," + pos.z + " " + (c == null ? "-" : c.getTeamData().getTeam().getShortName()));
    }

    /**
     * Claims go only through the integrated server; without one a press does nothing, unlike FTB
     * Chunks, which also claims on a dedicated server.
     */
    private void toggle(ChunkPos pos) {
        MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        var id = minecraft.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) return;
            ClaimedChunk c = ClaimedChunkManager.of(server).getChunk(new ChunkDimPos(player.level().dimension(), pos.x, pos.z));
            if (c == null) ClaimedChunkManager.claim(player, pos);
            else ClaimedChunkManager.unclaim(player, pos);
        });
    }

    private ChunkDimPos dimPos(ChunkPos pos) {
        return new ChunkDimPos(minecraft.player.level().dimension(), pos.x, pos.z);
    }

    private ClaimedChunkManager manager() {
        MinecraftServer server = minecraft.getSingleplayerServer();
        return server == null ? null : ClaimedChunkManager.of(server);
    }

    @Override public boolean isPauseScreen() { return false; }
}
