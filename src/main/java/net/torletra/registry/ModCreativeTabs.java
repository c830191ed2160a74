/*
 * Registers one creative tab whose contents are listed when the game fills it. It shows the coins
 * from smallest to largest, a sample bank note, the pouch, both block items and one loot bag per
 * quest level.
 */
package net.torletra.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.torletra.item.BankNoteItem;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "torletra");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.torletra"))
                    // Last (most valuable) coin denomination is the tab icon
                    .icon(() -> new ItemStack(ModItems.COINS.get(ModItems.COINS.size() - 1).get()))
                    .displayItems((params, out) -> {
                        // Order follows ModItems.COINS, which is filled in ascending value, so the
                        // tab shows coins from 1 up to 100,000 cents.
                        for (var coin : ModItems.COINS) out.accept(coin.get());
                        // Demo note
                        out.accept(BankNoteItem.create(2099L));
                        out.accept(ModItems.COIN_POUCH.get());
                        out.accept(ModItems.SHOP_STALL.get());
                        out.accept(ModItems.SELL_BIN.get());
                        // LOOT_BAGS holds one bag per QuestLevel in enum order, so a new level
                        // appears here without edits.
                        for (var bag : ModItems.LOOT_BAGS) out.accept(bag.get());
                    })
                    .build());

    private ModCreativeTabs() {}
}
