// Stand-in for Minecraft: net.minecraft.commands.arguments.selector.EntitySelector.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/** A player name or one of @s, @p, @r, @a, resolved against the running server. */
public class EntitySelector {
    private static final Random RANDOM = new Random();

    private final String text;

    public EntitySelector(String text) { this.text = text; }

    public String getText() { return text; }

    public boolean isSelector() { return text.startsWith("@"); }

    /** True when the selector can only name one player. */
    public boolean single() { return !text.equals("@a"); }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer() == null ? List.of()
                : new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        switch (text) {
            case "@s": {
                ServerPlayer p = source.getPlayer();
                return p == null ? List.of() : List.of(p);
            }
            // Minecraft picks the player nearest the source's position; when the source is not a
            // player, this stub takes the first listed player instead.
            case "@p": {
                ServerPlayer p = source.getPlayer();
                if (p != null) return List.of(p);
                return all.isEmpty() ? List.of() : List.of(all.get(0));
            }
            case "@r":
                return all.isEmpty() ? List.of() : List.of(all.get(RANDOM.nextInt(all.size())));
            case "@a":
                return all;
            default: {
                ServerPlayer p = source.getServer() == null ? null : source.getServer().getPlayerList().getPlayerByName(text);
                return p == null ? List.of() : List.of(p);
            }
        }
    }
}
