// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayer (a player on the server side).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    /** A chat or action-bar line this player was shown. */
    public record Message(Component text, boolean actionBar) {}
    /** A sound played to this player only. */
    public record HeardSound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private ClientInformation clientInformation;
    private int permissionLevel;
    private final List<Message> messages = new ArrayList<>();
    private final List<HeardSound> sounds = new ArrayList<>();
    private final Set<ServerBossEvent> bossBars = new LinkedHashSet<>();
    private Consumer<Message> messageListener = m -> {};

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, profile);
        this.server = server;
        this.clientInformation = info;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation info) { this.clientInformation = info; }

    /**
     * The level is a stored field that starts at 0, where Minecraft reads it from the server's
     * operator list.
     */
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        // Only instabuild, mayfly and flying are set here; Minecraft's game type also sets
        // invulnerable, turns flying on for spectator and tells the client.
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        return true;
    }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Message m = new Message(message, actionBar);
        // Recorded and handed to the listener, not sent to a client as in Minecraft.
        messages.add(m);
        messageListener.accept(m);
    }

    /** The host's console prints each line as it is shown. */
    public void setMessageListener(Consumer<Message> listener) { this.messageListener = listener; }

    /** Every line shown to this player so far, oldest first. */
    public List<Message> messages() { return messages; }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new HeardSound(sound, source, volume, pitch));
    }

    public List<HeardSound> heardSounds() { return sounds; }
    public Set<ServerBossEvent> bossBars() { return bossBars; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), permissionLevel, getGameProfile().getName(),
                getDisplayName(), server, this);
    }
}
