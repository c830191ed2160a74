// Stand-in for Minecraft: net.minecraft.world.item.ItemStack (an item, a count and data components).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** Writes an item stack; an empty stack is refused. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                write(buf, s);
            },
            buf -> {
                ItemStack s = read(buf);
                if (s.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return s;
            });

    /** Writes an item stack, an empty one as a zero count. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::write, ItemStack::read);

    private final Item item;
    private int count;
    /**
     * Minecraft keeps damage as the DAMAGE data component; here it is a separate field, so it is
     * not among getComponents() and is handled on its own in copy, comparison, saving and
     * networking.
     */
    private int damage;
    /** The stack's components: the item's defaults overlaid by this stack's changes. */
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components);
    }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    // ---- item and count ----

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    /**
     * Minecraft reads max stack size, max damage and rarity from the stack's own components, so a
     * stack can override them; this stub always takes the item's fixed values, and setting those
     * components on a stack changes nothing.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.clear();
        c.components.putAll(components);
        c.damage = damage;
        return c;
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v == null ? fallback : v;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> op) {
        T now = get(type);
        return set(type, op.apply(now == null ? fallback : now));
    }

    public <T, U> T update(DataComponentType<T> type, T fallback, U arg, java.util.function.BiFunction<T, U, T> op) {
        T now = get(type);
        return set(type, op.apply(now == null ? fallback : now, arg));
    }

    /** Every component the stack carries, defaults included. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<TypedDataComponent<?>> getComponents() {
        List<TypedDataComponent<?>> out = new ArrayList<>();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet())
            out.add(new TypedDataComponent(e.getKey(), e.getValue()));
        return Collections.unmodifiableList(out);
    }

    /** The stack's changes against its item's defaults: a value for each added or changed component, empty for each removed one. */
    public Map<DataComponentType<?>, Optional<?>> getComponentsPatch() {
        Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
        if (isEmpty()) return patch;
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (!Objects.equals(item.components.get(e.getKey()), e.getValue())) patch.put(e.getKey(), Optional.of(e.getValue()));
        }
        for (DataComponentType<?> t : item.components.keySet()) if (!components.containsKey(t)) patch.put(t, Optional.empty());
        if (damage != 0) patch.put(DAMAGE, Optional.of(damage));
        return patch;
    }

    /** Stands for the damage value in a printed patch; damage is kept in its own field. */
    private static final DataComponentType<?> DAMAGE = null;

    public ItemAttributeModifiers getAttributeModifiers() {
        return getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    /** What the stack offers through a capability (energy, fluids), or null. */
    public <T> T getCapability(ItemCapability<T, Void> capability) { return capability.getCapability(this, null); }

    public boolean hasCraftingRemainingItem() { return getItem().hasCraftingRemainingItem(); }

    public ItemStack getCraftingRemainingItem() {
        return hasCraftingRemainingItem() ? new ItemStack(getItem().getCraftingRemainingItem()) : EMPTY;
    }

    // ---- damage, rarity, names ----

    public int getMaxDamage() { return getItem().getMaxDamage(); }

    /** Ticks this stack burns in a furnace; 0 when it is no fuel. */
    public int getBurnTime(net.minecraft.world.item.crafting.RecipeType<?> type) {
        // Only the item id's path is matched against a short fixed list, so any namespace counts
        // and most vanilla fuels give 0; the recipe type is ignored, whereas NeoForge reads burn
        // times from the furnace fuel data map.
        if (isEmpty()) return 0;
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem()).getPath();
        if (id.equals("coal") || id.equals("charcoal")) return 1600;
        if (id.equals("coal_block")) return 16000;
        if (id.equals("lava_bucket")) return 20000;
        if (id.equals("blaze_rod")) return 2400;
        if (id.endsWith("_log") || id.endsWith("_planks") || id.endsWith("_wood")) return 300;
        if (id.equals("stick")) return 100;
        return 0;
    }

    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }
    public boolean isDamageableItem() { return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE); }
    public boolean isDamaged() { return isDamageableItem() && damage > 0; }
    public int getDamageValue() { return damage; }
    public void setDamageValue(int d) { damage = Math.max(0, Math.min(d, getMaxDamage())); }

    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public boolean isEnchantable() {
        if (!getItem().isEnchantable(this)) return false;
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e == null || e.isEmpty();
    }

    public boolean hasFoil() { return getItem().isFoil(this); }

    public Rarity getRarity() {
        Rarity r = getItem().getRarity();
        if (!isEnchanted()) return r;
        return switch (r) {
            case COMMON, UNCOMMON -> Rarity.RARE;
            case RARE -> Rarity.EPIC;
            default -> r;
        };
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // No rarity colour, italics or item hover event is applied here, unlike Minecraft.
        return Component.translatable("chat.square_brackets", getHoverName());
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override public String toString() {
        return getCount() + " " + getItem();
    }

    // ---- saving ----

    /** Saves the stack; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(HolderLookup.Provider registries, CompoundTag into) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        // Minecraft writes components as NBT values under "components", with damage among them as
        // minecraft:damage, using the registries given; this stub ignores the registries, writes
        // damage as its own "damage" int and each component as a JSON string, so the tags do not
        // follow the game's format.
        into.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        into.putInt("count", count);
        if (damage != 0) into.putInt("damage", damage);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<String, String> e : encodePatch().entrySet()) comps.putString(e.getKey(), e.getValue());
        if (!comps.isEmpty()) into.put("components", comps);
        return into;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(id), c.contains("count") ? c.getInt("count") : 1);
        if (s.isEmpty()) return Optional.empty();
        s.damage = c.getInt("damage");
        if (c.contains("components")) {
            CompoundTag comps = c.getCompound("components");
            Map<String, String> patch = new LinkedHashMap<>();
            for (String k : comps.getAllKeys()) patch.put(k, comps.getString(k));
            s.applyEncodedPatch(patch);
        }
        return Optional.of(s);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        return parse(registries, tag).orElse(EMPTY);
    }

    /** Changed components as id -> JSON text; removed ones as "!id" -> "". Components without a codec are not saved. */
    private Map<String, String> encodePatch() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : getComponentsPatch().entrySet()) {
            DataComponentType<?> type = e.getKey();
            if (type == null) continue;
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (key == null) continue;
            if (e.getValue().isEmpty()) { out.put("!" + key, ""); continue; }
            String json = encodeValue(type, e.getValue().get());
            if (json != null) out.put(key.toString(), json);
        }
        return out;
    }

    private void applyEncodedPatch(Map<String, String> patch) {
        for (Map.Entry<String, String> e : patch.entrySet()) {
            boolean removed = e.getKey().startsWith("!");
            ResourceLocation key = ResourceLocation.tryParse(removed ? e.getKey().substring(1) : e.getKey());
            if (key == null) continue;
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(key);
            if (type == null) continue;
            if (removed) { components.remove(type); continue; }
            Object v = decodeValue(type, e.getValue());
            if (v != null) components.put(type, v);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> String encodeValue(DataComponentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) return null;
        return codec.encodeStart(JsonOps.INSTANCE, (T) value).result().map(JsonElement::toString).orElse(null);
    }

    private static <T> T decodeValue(DataComponentType<T> type, String json) {
        Codec<T> codec = type.codec();
        if (codec == null) return null;
        return codec.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().orElse(null);
    }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack s) {
        if (s.isEmpty()) { buf.writeVarInt(0); return; }
        // Minecraft sends the item as a numeric registry id followed by a component patch; this
        // stub sends the id string, a separate damage varint and JSON strings, so its bytes do not
        // match the game's.
        buf.writeVarInt(s.count);
        buf.writeUtf(BuiltInRegistries.ITEM.getKey(s.item).toString());
        buf.writeVarInt(s.damage);
        Map<String, String> patch = s.encodePatch();
        buf.writeVarInt(patch.size());
        for (Map.Entry<String, String> e : patch.entrySet()) {
            buf.writeUtf(e.getKey());
            buf.writeUtf(e.getValue());
        }
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ItemStack s = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf())), count);
        s.damage = buf.readVarInt();
        int n = buf.readVarInt();
        Map<String, String> patch = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) patch.put(buf.readUtf(), buf.readUtf());
        s.applyEncodedPatch(patch);
        return s;
    }
}
