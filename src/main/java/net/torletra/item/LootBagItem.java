package net.torletra.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.torletra.reward.QuestLevel;
import net.torletra.reward.RewardService;

/**
 * Quest loot bag — one item per {@link QuestLevel}. Right-click opens it through
 * {@link RewardService#openLootBag}, exactly as a quest reward bag is opened.
 */
public class LootBagItem extends Item {
    private final QuestLevel level;

    public LootBagItem(QuestLevel level, Properties properties) {
        super(properties);
        this.level = level;
    }

    public QuestLevel level() {
        return level;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server rolls the loot. The client just reports success so the hand animation
        // plays.
        if (world.isClientSide() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.sidedSuccess(stack, world.isClientSide());
        }
        // A held bag has no theme. The bag is used up only when it actually opened, so an empty
        // loot pool costs nothing.
        if (!RewardService.openLootBag(sp, level, null)) return InteractionResultHolder.fail(stack);
        stack.shrink(1);
        return InteractionResultHolder.consume(stack);
    }
}
