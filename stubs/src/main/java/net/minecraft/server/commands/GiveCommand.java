// Stand-in for Minecraft: net.minecraft.server.commands.GiveCommand, the vanilla /give and /clear commands (op 2).
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class GiveCommand {
    private GiveCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.literal("give").requires(s -> s.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item"), EntityArgument.getPlayers(c, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), ItemArgument.getItem(c, "item"),
                                                EntityArgument.getPlayers(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(Commands.literal("clear").requires(s -> s.hasPermission(2))
                .executes(c -> clear(c.getSource(), java.util.List.of(c.getSource().getPlayerOrException())))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(c -> clear(c.getSource(), EntityArgument.getPlayers(c, "targets")))));
    }

    private static int give(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count) {
        // Count has no cap here; Minecraft fails when it exceeds 100 stacks of the item.
        for (ServerPlayer p : targets) {
            int left = count;
            while (left > 0) {
                // The stack is built from the bare item, so components given in the command are
                // lost, unlike Minecraft, which uses the item input's createItemStack.
                ItemStack s = new ItemStack(item.getItem(), Math.min(left, item.getItem().getDefaultMaxStackSize()));
                left -= s.getCount();
                if (p.getInventory().add(s)) continue;
                // What doesn't fit is dropped at the player's feet, for that player alone.
                ItemEntity dropped = p.drop(s, false);
                if (dropped != null) { dropped.setNoPickUpDelay(); dropped.setTarget(p.getUUID()); }
            }
        }
        String name = new ItemStack(item.getItem()).getHoverName().getString();
        source.sendSuccess(() -> Component.literal("Gave " + count + " [" + name + "] to " + targets.size() + " player(s)"), true);
        return targets.size();
    }

    private static int clear(CommandSourceStack source, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        // Minecraft's /clear also takes an item and a max count and fails when nothing is found;
        // here every slot is emptied and it always succeeds.
        int removed = 0;
        for (ServerPlayer p : targets) {
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) removed += p.getInventory().getItem(i).getCount();
            p.getInventory().clearContent();
        }
        int n = removed;
        source.sendSuccess(() -> Component.literal("Removed " + n + " item(s) from " + targets.size() + " player(s)"), true);
        return removed;
    }
}
