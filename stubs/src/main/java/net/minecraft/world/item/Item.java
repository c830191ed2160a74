// Stand-in for Minecraft: net.minecraft.world.item.Item (an item kind with its default properties).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final Item craftingRemainingItem;
    private final int enchantmentValue;
    final Map<DataComponentType<?>, Object> components;
    private String descriptionId;

    public Item(Properties properties) {
        // Minecraft stores stack size, durability, rarity and fire resistance as data components
        // among the item's defaults; here they are plain fields, so setting them through
        // Properties adds no entry to components() and none to a new stack.
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.enchantmentValue = properties.enchantmentValue;
        this.components = new LinkedHashMap<>(properties.components);
    }

    @Override public Item asItem() { return this; }

    public static Item byBlock(Block block) { return BlockItem.forBlock(block); }

    @SuppressWarnings("unchecked")
    public Holder.Reference<Item> builtInRegistryHolder() {
        return (Holder.Reference<Item>) BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    /** Components every new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return java.util.Collections.unmodifiableMap(components); }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    /** Every stand-in item belongs to the base game, which is always enabled. */
    public boolean isEnabled(net.minecraft.world.flag.FeatureFlagSet enabled) { return true; }
    public int getMaxDamage() { return maxDamage; }
    public Rarity getRarity() { return rarity; }
    public boolean isFireResistant() { return fireResistant; }
    public int getEnchantmentValue(ItemStack stack) { return enchantmentValue; }
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }
    public boolean hasCraftingRemainingItem() { return craftingRemainingItem != null; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public boolean isEnchantable(ItemStack stack) { return getMaxDamage() > 0 && getDefaultMaxStackSize() == 1; }
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() { return getOrCreateDescriptionId(); }
    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    /**
     * Minecraft's Item.use starts eating when the stack has a FOOD component and the player can
     * eat it; this stub always passes, food or not.
     */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    /** What a tooltip may look up while it is built. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};

        default net.minecraft.core.HolderLookup.Provider registries() { return null; }
        default float tickRate() { return 20.0F; }

        /**
         * The tick rate stays at the default 20 here, whereas Minecraft reads it from the level's
         * tick rate manager.
         */
        static TooltipContext of(Level level) {
            return level == null ? EMPTY : new TooltipContext() {
                @Override public net.minecraft.core.HolderLookup.Provider registries() { return level.registryAccess(); }
            };
        }
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        Item craftingRemainingItem;
        int enchantmentValue;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties stacksTo(int n) {
            if (maxDamage > 0) throw new IllegalStateException("Unable to have damage AND stack.");
            maxStackSize = n;
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity r) { rarity = r; return this; }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }
        public Properties enchantable(int value) { enchantmentValue = value; return this; }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type); else components.put(type, value);
            return this;
        }
    }
}
