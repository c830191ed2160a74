/*
 * Declares five item tag keys in the namespace given by TorleTra.id. The keys only name the tags
 * for lookups such as ItemStack.is(tag), and datapack tag files decide their members.
 */
package net.torletra.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.torletra.TorleTra;

public final class ModTags {

    /**
     * Each key's path must match the file name of its tag JSON; renaming one here orphans the
     * existing file.
     */
    public static final TagKey<Item> NOT_FOR_SALE =
            TagKey.create(Registries.ITEM, TorleTra.id("not_for_sale"));

    public static final TagKey<Item> NOT_IN_LOOT =
            TagKey.create(Registries.ITEM, TorleTra.id("not_in_loot"));

    public static final TagKey<Item> CANNOT_SELL =
            TagKey.create(Registries.ITEM, TorleTra.id("cannot_sell"));

    public static final TagKey<Item> SELL_ONLY_UNUSED =
            TagKey.create(Registries.ITEM, TorleTra.id("sell_only_unused"));

    public static final TagKey<Item> CANNOT_OWN =
            TagKey.create(Registries.ITEM, TorleTra.id("cannot_own"));

    private ModTags() {}
}
