// Stand-in for JustQuests: com.erikedits.justquests.data.reward.GiveItemReward.
package com.erikedits.justquests.data.reward;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Gives items; what does not fit is dropped at the player. */
public record GiveItemReward(Item item, int count) implements QuestReward {
    @Override
    public String typeId() {
        return "justquests:give_item";
    }

    @Override
    public void grant(ServerPlayer player) {
        ItemStack stack = new ItemStack(item, count);
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }
}
