/*
 * Persists the player market as one overworld saved-data instance holding buy orders, auctions,
 * land listings and chunk leases. Orders, auctions and listings draw ids from one shared counter,
 * so an id is unique across all three kinds. Leases are indexed by dimension name and packed chunk
 * coordinate. The creation and lease methods mark the data dirty themselves, but code that edits
 * an Order or Auction in place must call changed(). save writes the counter and four lists, and
 * load rebuilds them, using air for unknown item ids and keeping the counter at least 1.
 */
package net.torletra.market;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server data behind the player market: standing buy orders, timed
 * auctions, claimed-land listings, and lease state for rented chunks.
 */
public class MarketData extends SavedData {

    /**
     * Storage key in the overworld data storage; with a different key, get would start from empty
     * market data.
     */
    private static final String NAME = "torletra_market";

    /** A standing buy order. The buyer's money is held in {@link #escrow}. */
    public static final class Order {
        public final long id;
        public final UUID owner;
        public final String ownerName;
        public final Item item;
        public final int wanted;      // total wanted
        public int filled;            // delivered so far
        public final long each;       // price per item, cents
        public long escrow;           // money still held for this order
        public final long created;

        Order(long id, UUID owner, String ownerName, Item item, int wanted, int filled,
                long each, long escrow, long created) {
            this.id = id; this.owner = owner; this.ownerName = ownerName; this.item = item;
            this.wanted = wanted; this.filled = filled; this.each = each;
            this.escrow = escrow; this.created = created;
        }

        /**
         * Example: wanted 64 and filled 40 give 24.
         */
        public int left() { return wanted - filled; }
    }

    /** A timed auction. */
    public static final class Auction {
        public final long id;
        public final UUID seller;
        public final String sellerName;
        public final ItemStack item;
        public final long start;
        public long bid;             // current highest bid (0 = none)
        /**
         * Null while there is no bid. save writes the key only when it is set, and load restores
         * it only if present.
         */
        @Nullable public UUID bidder;
        public String bidderName = "";
        public long endsAt;

        Auction(long id, UUID seller, String sellerName, ItemStack item, long start, long endsAt) {
            this.id = id; this.seller = seller; this.sellerName = sellerName;
            this.item = item; this.start = start; this.endsAt = endsAt;
        }
    }

    /** Land the seller claims on offer. {@code leaseDays > 0} = rent instead of sell. */
    public record LandListing(long id, UUID seller, String sellerName,
            String dim, int x, int z, long price, int leaseDays) {
        /**
         * Zero or a negative leaseDays means the listing is a sale.
         */
        public boolean isLease() { return leaseDays > 0; }
    }

    /** Active lease on a claimed chunk. */
    public record Lease(UUID tenant, String tenantName, UUID landlord, long until) { }

    /**
     * Starts at 1 and only ever increases, so a persisted id is never handed out again after load.
     */
    private long nextId = 1;
    /**
     * Package-private so market code can read and remove entries directly; LinkedHashMap keeps
     * creation order for listings and for save.
     */
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<Long, Auction> auctions = new LinkedHashMap<>();
    final Map<Long, LandListing> land = new LinkedHashMap<>();
    /** dim → chunkLong → lease. */
    private final Map<String, Long2ObjectOpenHashMap<Lease>> leases = new HashMap<>();

    /**
     * Returns the single overworld-stored instance, creating an empty one on first use.
     */
    public static MarketData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MarketData::new, MarketData::load, null), NAME);
    }

    // --- ids & mutation ---

    long id() { setDirty(); return nextId++; }

    Order newOrder(UUID owner, String ownerName, Item item, int wanted, long each, long escrow) {
        // filled starts at 0 and created is the current epoch milliseconds; the caller supplies
        // the escrow it has already taken.
        Order o = new Order(id(), owner, ownerName, item, wanted, 0, each, escrow, System.currentTimeMillis());
        orders.put(o.id, o);
        setDirty();
        return o;
    }

    Auction newAuction(UUID seller, String sellerName, ItemStack item, long start, long endsAt) {
        Auction a = new Auction(id(), seller, sellerName, item, start, endsAt);
        auctions.put(a.id, a);
        setDirty();
        return a;
    }

    LandListing newListing(UUID seller, String sellerName, String dim, int x, int z,
            long price, int leaseDays) {
        LandListing l = new LandListing(id(), seller, sellerName, dim, x, z, price, leaseDays);
        land.put(l.id(), l);
        setDirty();
        return l;
    }

    /**
     * The lists are fresh copies, but the Order and Auction objects in them are the stored ones,
     * so any edits to them need changed() to be saved.
     */
    public List<Order> orders() { return new ArrayList<>(orders.values()); }
    public List<Auction> auctions() { return new ArrayList<>(auctions.values()); }
    public List<LandListing> landListings() { return new ArrayList<>(land.values()); }

    @Nullable
    public LandListing listingAt(String dim, int x, int z) {
        // Linear scan that returns the first listing on that chunk, or null if there is none.
        for (LandListing l : land.values())
            if (l.dim().equals(dim) && l.x() == x && l.z() == z) return l;
        return null;
    }

    // --- leases ---

    @Nullable
    public Lease lease(String dim, ChunkPos chunk) {
        Long2ObjectOpenHashMap<Lease> m = leases.get(dim);
        // Null when the dimension has no leases at all or the chunk has no lease.
        return m == null ? null : m.get(chunk.toLong());
    }

    void setLease(String dim, ChunkPos chunk, @Nullable Lease lease) {
        // Passing null clears the lease; the dimension's map stays even if it becomes empty.
        if (lease == null) {
            Long2ObjectOpenHashMap<Lease> m = leases.get(dim);
            if (m != null) m.remove(chunk.toLong());
        } else {
            // The per-dimension map is created lazily on the first lease.
            leases.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>()).put(chunk.toLong(), lease);
        }
        setDirty();
    }

    List<Map.Entry<String, Map.Entry<ChunkPos, Lease>>> allLeases() {
        List<Map.Entry<String, Map.Entry<ChunkPos, Lease>>> out = new ArrayList<>();
        // ChunkPos is rebuilt from the packed long, which reverses chunk.toLong.
        leases.forEach((dim, m) -> m.long2ObjectEntrySet().forEach(e ->
                out.add(Map.entry(dim, Map.entry(new ChunkPos(e.getLongKey()), e.getValue())))));
        return out;
    }

    /** Mark dirty after mutating a stored record in place (bids, fills). */
    public void changed() { setDirty(); }

    // --- persistence ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The counter is saved so ids keep counting up after a reload instead of restarting.
        tag.putLong("nextId", nextId);
        ListTag os = new ListTag();
        for (Order o : orders.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", o.id); c.putUUID("owner", o.owner); c.putString("ownerName", o.ownerName);
            // The item is stored by its registry id string, and load looks it up again by that id.
            c.putString("item", BuiltInRegistries.ITEM.getKey(o.item).toString());
            c.putInt("wanted", o.wanted); c.putInt("filled", o.filled);
            c.putLong("each", o.each); c.putLong("escrow", o.escrow); c.putLong("created", o.created);
            os.add(c);
        }
        tag.put("orders", os);
        ListTag as = new ListTag();
        for (Auction a : auctions.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", a.id); c.putUUID("seller", a.seller); c.putString("sellerName", a.sellerName);
            // saveOptional also writes empty stacks, and parseOptional on load turns them back
            // into ItemStack.EMPTY.
            c.put("item", a.item.saveOptional(registries)); c.putLong("start", a.start);
            c.putLong("bid", a.bid); if (a.bidder != null) c.putUUID("bidder", a.bidder);
            c.putString("bidderName", a.bidderName); c.putLong("endsAt", a.endsAt);
            as.add(c);
        }
        tag.put("auctions", as);
        ListTag ls = new ListTag();
        for (LandListing l : land.values()) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", l.id()); c.putUUID("seller", l.seller()); c.putString("sellerName", l.sellerName());
            c.putString("dim", l.dim()); c.putInt("x", l.x()); c.putInt("z", l.z());
            c.putLong("price", l.price()); c.putInt("lease", l.leaseDays());
            ls.add(c);
        }
        tag.put("land", ls);
        ListTag le = new ListTag();
        for (var e : allLeases()) {
            CompoundTag c = new CompoundTag();
            // The chunk is stored as its packed long form, the same key the lease map uses.
            c.putString("dim", e.getKey()); c.putLong("chunk", e.getValue().getKey().toLong());
            Lease l = e.getValue().getValue();
            c.putUUID("tenant", l.tenant()); c.putString("tenantName", l.tenantName());
            c.putUUID("landlord", l.landlord()); c.putLong("until", l.until());
            le.add(c);
        }
        tag.put("leases", le);
        return tag;
    }

    private static MarketData load(CompoundTag tag, HolderLookup.Provider registries) {
        MarketData d = new MarketData();
        // getLong gives 0 when the key is missing, so max keeps fresh or old data from issuing id
        // 0.
        d.nextId = Math.max(1, tag.getLong("nextId"));
        for (Tag t : tag.getList("orders", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            ResourceLocation id = ResourceLocation.tryParse(c.getString("item"));
            // An unparseable or unregistered id becomes air, so the order still loads and keeps
            // its escrow record.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) id = ResourceLocation.withDefaultNamespace("air");
            Order o = new Order(c.getLong("id"), c.getUUID("owner"), c.getString("ownerName"),
                    BuiltInRegistries.ITEM.get(id), c.getInt("wanted"), c.getInt("filled"),
                    c.getLong("each"), c.getLong("escrow"), c.getLong("created"));
            d.orders.put(o.id, o);
        }
        for (Tag t : tag.getList("auctions", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            Auction a = new Auction(c.getLong("id"), c.getUUID("seller"), c.getString("sellerName"),
                    ItemStack.parseOptional(registries, c.getCompound("item")),
                    c.getLong("start"), c.getLong("endsAt"));
            a.bid = c.getLong("bid");
            // hasUUID is checked first because save leaves out the key when there is no bidder.
            if (c.hasUUID("bidder")) a.bidder = c.getUUID("bidder");
            a.bidderName = c.getString("bidderName");
            d.auctions.put(a.id, a);
        }
        for (Tag t : tag.getList("land", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            LandListing l = new LandListing(c.getLong("id"), c.getUUID("seller"), c.getString("sellerName"),
                    c.getString("dim"), c.getInt("x"), c.getInt("z"), c.getLong("price"), c.getInt("lease"));
            d.land.put(l.id(), l);
        }
        for (Tag t : tag.getList("leases", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            // Dimension maps are recreated lazily, so only dimensions that had leases get one.
            d.leases.computeIfAbsent(c.getString("dim"), k -> new Long2ObjectOpenHashMap<>())
                    .put(c.getLong("chunk"), new Lease(c.getUUID("tenant"), c.getString("tenantName"),
                            c.getUUID("landlord"), c.getLong("until")));
        }
        return d;
    }
}
