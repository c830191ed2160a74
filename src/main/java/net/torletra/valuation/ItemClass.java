/*
 * Sorts items into value categories, each carrying a valued flag and a baseline number. stats
 * reads a default stack's additive attribute modifiers, tool component and maximum damage into a
 * Stats record. of takes such a record with the item's registry tags, runtime type, components and
 * registry path, and walks an ordered chain of checks where the first match wins. Block items go
 * to ofBlock, which probes a fresh block entity and the default block state. Both stats and of
 * catch any Throwable and fall back to Stats.NONE or MISC, so an item that fails a probe still
 * gets an answer.
 */
package net.torletra.valuation;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BannerPatternItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SmithingTemplateItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ConduitBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.torletra.registry.ModTags;

public enum ItemClass {
    /**
     * Each constant passes (valued, baseline); which constant an item gets depends on the check
     * order in of, not on declaration order.
     */
    CURRENCY(false, 0.5), SPAWN_EGG(true, 50), WEAPON(true, 10), RANGED_WEAPON(true, 10),
    ARMOR(true, 15), SHIELD(true, 5), TOOL(true, 8), ACCESSORY(true, 50),
    POWERED_ITEM(true, 50), MACHINE(true, 25), STORAGE(true, 5), VEHICLE(true, 5),
    COLLECTIBLE(true, 50), KEY_ITEM(true, 50), CONSUMABLE(true, 2), FOOD(false, 0.1),
    AMMO(false, 0.1), DYE(false, 0.05), REDSTONE(false, 1), LIGHT(false, 0.5), BUILDING_BLOCK(false, 0.1),
    DECORATION(false, 0.25), MATERIAL(false, 1), MISC(false, 1);

    public final boolean valued;
    public final double baseline;
    ItemClass(boolean valued, double baseline) { this.valued = valued; this.baseline = baseline; }
    /**
     * Locale.ROOT keeps the lowercase id free of locale-specific case rules, so RANGED_WEAPON
     * always becomes "ranged_weapon".
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    public record Stats(double attackDamage, double attackSpeed, double armor, double toughness,
                        double knockbackResistance, int otherModifiers,
                        float miningSpeed, int miningTier, int durability) {
        /**
         * All zeros, so a failed read looks like an item with no attributes, no tool data and no
         * durability.
         */
        static final Stats NONE = new Stats(0, 0, 0, 0, 0, 0, 0F, 0, 0);
    }

    /** Reads attribute modifiers and tool data of the default stack; returns {@link Stats#NONE} on any failure. */
    static Stats stats(Item item) {
        try {
        // A new stack holds only the item's default components, so the stats describe the item
        // type rather than any particular stack.
        ItemStack s = new ItemStack(item);
        double ad = 0, as = 0, ar = 0, at = 0, kb = 0; int other = 0;
        ItemAttributeModifiers mods = s.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // The component value is the fallback; if getAttributeModifiers throws, the component read
        // on the previous line is used instead.
        try { mods = s.getAttributeModifiers(); } catch (Throwable ignore) {}
        for (var e : mods.modifiers()) {
            Holder<Attribute> a = e.attribute();
            AttributeModifier m = e.modifier();
            // Only ADD_VALUE amounts are summed; multiplied modifiers, and additive ones on
            // unlisted attributes, only raise the otherModifiers count. A sword with +3 attack
            // damage and -2.4 attack speed gives ad = 3 and as = -2.4.
            if (m.operation() != AttributeModifier.Operation.ADD_VALUE) { other++; continue; }
            if (same(a, Attributes.ATTACK_DAMAGE)) ad += m.amount();
            else if (same(a, Attributes.ATTACK_SPEED)) as += m.amount();
            else if (same(a, Attributes.ARMOR)) ar += m.amount();
            else if (same(a, Attributes.ARMOR_TOUGHNESS)) at += m.amount();
            else if (same(a, Attributes.KNOCKBACK_RESISTANCE)) kb += m.amount();
            else other++;
        }
        float speed = 0; int tier = 0;
        Tool tool = s.get(DataComponents.TOOL);
        if (tool != null) {
            // The mining speed is the largest explicit rule speed, raised to the default speed if
            // that is higher.
            for (Tool.Rule r : tool.rules()) if (r.speed().isPresent()) speed = Math.max(speed, r.speed().get());
            speed = Math.max(speed, tool.defaultMiningSpeed());
            // The checks climb and each success overwrites, so the last block the tool drops
            // correctly sets the tier. A tool right for stone and iron ore but not diamond ore
            // ends at 2.
            if (tool.isCorrectForDrops(Blocks.STONE.defaultBlockState())) tier = 1;
            if (tool.isCorrectForDrops(Blocks.IRON_ORE.defaultBlockState())) tier = 2;
            if (tool.isCorrectForDrops(Blocks.DIAMOND_ORE.defaultBlockState())) tier = 3;
            if (tool.isCorrectForDrops(Blocks.OBSIDIAN.defaultBlockState())) tier = 4;
        }
        // getMaxDamage supplies the durability and is 0 for items that cannot be damaged, which
        // the TOOL fallback in of relies on.
        return new Stats(ad, as, ar, at, kb, other, speed, tier, s.getMaxDamage());
        } catch (Throwable t) { return Stats.NONE; }
    }

    private static boolean same(Holder<Attribute> a, Holder<Attribute> b) {
        // Identity is tried first, then the resolved attributes, so two different holders for the
        // same attribute still match.
        return a == b || a.value() == b.value();
    }

    static ItemClass of(Item item, Stats s) {
      try {
        Holder<Item> h = BuiltInRegistries.ITEM.wrapAsHolder(item);
        ItemStack it = new ItemStack(item);
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        // From here the first matching check returns, so moving a check changes results.
        // NOT_FOR_SALE wins over every type or name test.
        if (h.is(ModTags.NOT_FOR_SALE)) return CURRENCY;
        if (item instanceof SpawnEggItem) return SPAWN_EGG;
        if (item instanceof ArrowItem) return AMMO;
        // Any tag from these namespaces makes an accessory, ahead of the weapon and armor checks,
        // so an accessory with armor modifiers stays ACCESSORY.
        if (inNamespaceTag(h, "curios") || inNamespaceTag(h, "accessories") || inNamespaceTag(h, "trinkets")) return ACCESSORY;
        // The name suffix catches shields whose class does not extend ShieldItem.
        if (item instanceof ShieldItem || path.endsWith("shield")) return SHIELD;
        if (item instanceof ProjectileWeaponItem) return RANGED_WEAPON;
        // gun-by-name; must be an unstackable item and not a gunpowder, table or workbench
        if (gunWord(path) && it.getMaxStackSize() == 1
                && !path.contains("gunpowder") && !path.contains("table") && !path.contains("workbench")) return RANGED_WEAPON;
        // Name patterns for ammunition: "ammo_box" is kept out by the box test, and "_shell" skips
        // shulker and nautilus shells.
        if (path.equals("ammo") || path.endsWith("_ammo")
                || (path.startsWith("ammo_") && !path.contains("box"))
                || path.contains("cartridge") || path.endsWith("_bullet") || path.equals("bullet")
                || (path.endsWith("_shell") && !path.contains("shulker") && !path.contains("nautilus"))) return AMMO;
        // Besides the listed classes, ADD_VALUE attack damage of 2 or more counts only without
        // DiggerItem or a tool component, so axes and pickaxes with high damage reach TOOL.
        if (item instanceof SwordItem || item instanceof TridentItem || item instanceof MaceItem
                || (s.attackDamage() >= 2 && !(item instanceof DiggerItem) && it.get(DataComponents.TOOL) == null)) return WEAPON;
        // Any positive additive armor or toughness is enough, even without ArmorItem.
        if (item instanceof ArmorItem || s.armor() > 0 || s.toughness() > 0) return ARMOR;
        if (item instanceof DiggerItem || it.get(DataComponents.TOOL) != null || item instanceof ShearsItem
                || item instanceof FishingRodItem || item instanceof FlintAndSteelItem || item instanceof BrushItem
                || item instanceof SpyglassItem) return TOOL;
        if (it.get(DataComponents.JUKEBOX_PLAYABLE) != null || item instanceof BannerPatternItem
                || path.contains("pottery_sherd") || path.endsWith("_head") || path.endsWith("_skull") || path.contains("trophy")) return COLLECTIBLE;
        // "upgrade" and "template" are substring tests, so any path containing them lands here.
        if (item instanceof SmithingTemplateItem || path.endsWith("_key") || path.contains("template") || path.contains("upgrade")) return KEY_ITEM;
        // This comes after the weapon, armor and tool checks, so an energy-holding sword stays
        // WEAPON.
        if (powered(it)) return POWERED_ITEM;  // FE or fluid capability
        if (item instanceof BoatItem || item instanceof MinecartItem) return VEHICLE;
        if (item instanceof BundleItem || it.get(DataComponents.CONTAINER) != null || path.contains("backpack")) return STORAGE;
        // Runs after the storage and vehicle checks, catching paths ending in "_arrow" that
        // earlier tests let through.
        if (item instanceof ArrowItem || path.endsWith("_arrow") || path.endsWith("_bullet")
                || path.endsWith("_ammo")) return AMMO;
        // Food is tested before potion contents, so an item with both components reads as FOOD.
        if (it.get(DataComponents.FOOD) != null) return FOOD;
        if (item instanceof PotionItem || it.get(DataComponents.POTION_CONTENTS) != null) return CONSUMABLE;
        if (item instanceof DyeItem) return DYE;
        // Block items are settled by ofBlock alone; the material and durability checks below never
        // see them.
        if (item instanceof BlockItem bi) return ofBlock(bi.getBlock(), h);
        if (isMaterial(h, path)) return MATERIAL;
        // durable, unstackable items without a tool component still count as tools
        if (it.getMaxStackSize() == 1 && s.durability() > 0) return TOOL;
        return MISC;
      } catch (Throwable t) { return MISC; }
    }

    /** Whether any "_" or "/" separated token of the path is a firearm word (gun, rifle, pistol, ...). */
    private static boolean gunWord(String path) {
        // Splitting on "_" and "/" matches whole tokens only: "assault_rifle" gives "rifle" and
        // matches, while "gunpowder" is one token and does not equal "gun".
        for (String w : path.split("[_/]"))
            if (w.equals("gun") ||
                (w.equals("rifle") || w.equals("pistol") || w.equals("shotgun") || w.equals("revolver")
                    || w.equals("smg") || w.equals("firearm") || w.equals("carbine") || w.equals("musket")))
                return true;
        return false;
    }

    private static ItemClass ofBlock(Block b, Holder<Item> h) {
        BlockState s = b.defaultBlockState();
        if (b instanceof EntityBlock eb) {
            try {
                // The block entity is made at BlockPos.ZERO with no level, only to inspect its
                // class and type.
                BlockEntity be = eb.newBlockEntity(BlockPos.ZERO, s);
                // a storage-like class name or an inventory of 18+ slots reads as storage;
                // a smaller inventory or a menu provider reads as a machine
                String cls = be == null ? "" : be.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                boolean storageName = cls.contains("chest") || cls.contains("barrel") || cls.contains("crate")
                    || cls.contains("drawer") || cls.contains("storage") || cls.contains("shulker") || cls.contains("cabinet") || cls.contains("vault");
                // A 9-slot entity named "...CrateBlockEntity" is STORAGE by name; an unnamed
                // 27-slot one is STORAGE by size; an unnamed 9-slot one falls to MACHINE on the
                // next line.
                if (be instanceof Container c && (storageName || c.getContainerSize() >= 18)) return STORAGE;
                if (be instanceof MenuProvider || be instanceof Container) return MACHINE;
            } catch (Throwable ignore) {}
            // Reached when the probe threw or matched neither test, so beacons and conduits still
            // count as machines.
            if (b instanceof BeaconBlock || b instanceof ConduitBlock) return MACHINE;
        }
        // Redstone comes before light, so a redstone torch, which both signals and glows, reads as
        // REDSTONE.
        if (s.isSignalSource() || b instanceof DiodeBlock || b instanceof PistonBaseBlock || b instanceof ObserverBlock || b instanceof RedStoneWireBlock) return REDSTONE;
        try { if (s.getLightEmission() > 0) return LIGHT; } catch (Throwable ignore) {}
        // Shape classes are recognised by type before the collision test, since stairs, slabs and
        // doors lack a full cube.
        if (b instanceof StairBlock || b instanceof SlabBlock || b instanceof WallBlock
                || b instanceof FenceBlock || b instanceof FenceGateBlock || b instanceof DoorBlock
                || b instanceof TrapDoorBlock) return BUILDING_BLOCK;
        try {
            // A full collision cube is MATERIAL when the item's tags or path mark it as one (for
            // example a storage block), otherwise BUILDING_BLOCK; a partial shape or a failed test
            // leaves DECORATION.
            if (s.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
                return isMaterial(h, BuiltInRegistries.ITEM.getKey(h.value()).getPath()) ? MATERIAL : BUILDING_BLOCK;
        } catch (Throwable ignore) {}
        return DECORATION;
    }

    static boolean isMaterial(Holder<Item> h, String path) {
        // Only tags in the "c" namespace count, matched by path prefix, so "ingots/iron" or
        // "gems/diamond" qualify.
        for (TagKey<Item> tag : h.tags().toList()) {
            ResourceLocation id = tag.location();
            if (!id.getNamespace().equals("c")) continue;
            String p = id.getPath();
            if (p.startsWith("ingots") || p.startsWith("gems") || p.startsWith("nuggets") || p.startsWith("dusts") || p.startsWith("raw_materials")
                || p.startsWith("storage_blocks") || p.startsWith("plates") || p.startsWith("gears") || p.startsWith("rods") || p.startsWith("wires")
                || p.startsWith("crops") || p.startsWith("leathers") || p.startsWith("strings") || p.startsWith("slime_balls")) return true;
        }
        // Without such a tag the name decides: "copper_ingot" or "raw_gold" match by suffix or
        // prefix.
        return path.endsWith("_ingot") || path.endsWith("_nugget") || path.endsWith("_dust") || path.endsWith("_gem")
            || path.startsWith("raw_") || path.endsWith("_plate") || path.endsWith("_gear") || path.endsWith("_rod")
            || path.endsWith("_shard") || path.endsWith("_crystal");
    }

    private static boolean inNamespaceTag(Holder<Item> h, String namespace) {
        // True when any tag on the item comes from the given namespace, whatever its path.
        return h.tags().anyMatch(t -> t.location().getNamespace().equals(namespace));
    }

    /** Whether the stack exposes an energy capability or a fluid capability (buckets excluded). */
    static boolean powered(ItemStack stack) {
        try {
            // Energy is checked first; a stack with energy storage counts even if it also handles
            // fluids.
            if (stack.getCapability(Capabilities.EnergyStorage.ITEM) != null) return true;
            // fluid-handler items count, except buckets
            IFluidHandlerItem fl = stack.getCapability(Capabilities.FluidHandler.ITEM);
            // Buckets hold fluids but are excluded, so a water bucket falls through to later
            // checks instead of POWERED_ITEM.
            return fl != null && !(stack.getItem() instanceof BucketItem);
        } catch (Throwable t) {
            // A failing capability lookup counts as not powered, so classification moves on.
            return false;
        }
    }
}
