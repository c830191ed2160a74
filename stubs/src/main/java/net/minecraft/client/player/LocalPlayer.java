// Stand-in for Minecraft: net.minecraft.client.player.LocalPlayer, the player at this client's keyboard.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    /** A line shown in this client's chat or action bar. */
    public record Message(Component text, boolean actionBar) {}

    public final ClientPacketListener connection;
    private final List<Message> messages = new ArrayList<>();
    private Consumer<Message> messageListener = m -> {};
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    /** The op level the server gives this player. */
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }

    /** Asks the server to respawn this player. */
    public void respawn() {
        connection.respawn();
    }

    @Override
    public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Message m = new Message(message, actionBar);
        messages.add(m);
        messageListener.accept(m);
    }

    /** The launcher prints each line as it is shown. */
    public void setMessageListener(Consumer<Message> listener) { this.messageListener = listener; }

    /** Every line shown in this client's chat and action bar, oldest first. */
    public List<Message> messages() { return messages; }
}
