package net.torletra.valuation;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persisted price overrides - a per-id map of fixed buy prices that survive
 * restarts, kept in the overworld's saved data next to the
 * {@link PriceHistory} chart.
 */
public class PriceOverrides extends SavedData {

	private static final String NAME = "torletra_price_overrides";

	/**
	 * Insertion order is kept, so saved ids come out in the order they were pinned.
	 */
	private final Map<ResourceLocation, Double> values = new LinkedHashMap<>();

	/** Overrides for this world, loading them on first use. */
	public static PriceOverrides get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(PriceOverrides::new, PriceOverrides::load, null), NAME);
	}

	/** The pinned buy price for an item id, or {@code null} if it is not
	 * overridden. */
	public Double get(ResourceLocation id) {
		// Callers must handle null, since an unpinned id has no price.
		return values.get(id);
	}

	/** Pin an item id to a fixed buy price, replacing any previous override. */
	public void set(ResourceLocation id, double dollars) {
		values.put(id, dollars);
		setDirty();
	}

	/** Unpin an item id. {@code true} if it was overridden. */
	public boolean clear(ResourceLocation id) {
		boolean had = values.remove(id) != null;
		// Only a real removal marks the data dirty, so clearing an unpinned id causes no save.
		if (had) setDirty();
		return had;
	}

	/** Every pinned id and its buy price. */
	public Map<ResourceLocation, Double> all() {
		// The returned map is an unmodifiable copy, and its iteration order is not the pin order.
		return Map.copyOf(values);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		CompoundTag v = new CompoundTag();
		values.forEach((id, d) -> v.putDouble(id.toString(), d));
		tag.put("values", v);
		return tag;
	}

	private static PriceOverrides load(CompoundTag tag, HolderLookup.Provider registries) {
		PriceOverrides p = new PriceOverrides();
		CompoundTag v = tag.getCompound("values");
		for (String k : v.getAllKeys()) {
			ResourceLocation id = ResourceLocation.tryParse(k);
			// Ids are not checked against the item registry, so pins for absent items are kept and
			// saved again.
			if (id != null) p.values.put(id, v.getDouble(k));
		}
		return p;
	}
}
