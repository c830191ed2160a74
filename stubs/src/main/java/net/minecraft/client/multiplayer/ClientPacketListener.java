// Stand-in for Minecraft: net.minecraft.client.multiplayer.ClientPacketListener, the client's line to the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    /** What the server side does with what the client sends (set by whoever joins the client to a server). */
    public interface Link {
        void command(String command);

        void chat(String message);

        void respawn();
    }

    private Link link;
    private final List<String> sent = new ArrayList<>();

    public ClientPacketListener(Link link) { this.link = link; }

    public void setLink(Link link) { this.link = link; }

    /** A command typed without its leading slash. */
    public void sendCommand(String command) {
        sent.add("/" + command);
        if (link != null) link.command(command);
    }

    public void sendChat(String message) {
        sent.add(message);
        if (link != null) link.chat(message);
    }

    public void respawn() {
        if (link != null) link.respawn();
    }

    /** Everything sent, commands with their slash, in order. */
    public List<String> sent() { return sent; }
}
