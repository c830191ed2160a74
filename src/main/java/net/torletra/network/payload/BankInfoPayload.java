/*
 * Carries the bank screen state from server to client: wallet and held-item values, the current
 * chunk's claim, land figures, the account list and pending invites. write sends the scalar
 * fields, then the account list, then writeTail's wallet balance and invites. read rebuilds them
 * in the same order through the record constructor, and each field must be read with the encoding
 * it was written with.
 */
package net.torletra.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;

public record BankInfoPayload(
        boolean open,
        long balance,
        long protectCost,
        String heldOwner,
        boolean heldMine,
        int chunkX,
        int chunkZ,
        String claimOwner,
        boolean claimMine,
        long claimPrice,
        long unclaimRefund,
        int myClaims,
        int maxClaims,
        int recoveryCount,
        long heldSellValue,
        String account,
        long landBalance,
        long landRent,
        int landChunks,
        int graceDays,
        boolean showGuide,
        int hudAccounts,
        List<AccountLine> accounts,
        // Trailing fields, written after the account list by writeTail.
        long walletBalance,
        List<String> invites
) implements CustomPacketPayload {

    /**
     * Caps the account list on both write and read; each account's member list is capped
     * separately at 256.
     */
    public static final int MAX_ACCOUNTS = 64;

    public record AccountLine(String name, long balance, boolean owner, String ownerName,
                              List<String> members) {}

    public static final Type<BankInfoPayload> TYPE =
            new Type<>(TorleTra.id("bank_info"));

    public static final StreamCodec<FriendlyByteBuf, BankInfoPayload> STREAM_CODEC =
            StreamCodec.ofMember(BankInfoPayload::write, BankInfoPayload::read);

    private void write(FriendlyByteBuf buf) {
        // Fields mix VarLong, fixed Long, VarInt and fixed Int encodings. protectCost, claimPrice,
        // heldSellValue and landBalance are 8-byte longs and graceDays is a 4-byte int, so read
        // must use the same call at each position.
        buf.writeBoolean(open);
        buf.writeVarLong(balance);
        buf.writeLong(protectCost);
        buf.writeUtf(heldOwner, 64);
        buf.writeBoolean(heldMine);
        buf.writeVarInt(chunkX);
        buf.writeVarInt(chunkZ);
        buf.writeUtf(claimOwner, 64);
        buf.writeBoolean(claimMine);
        buf.writeLong(claimPrice);
        buf.writeVarLong(unclaimRefund);
        buf.writeVarInt(myClaims);
        buf.writeVarInt(maxClaims);
        buf.writeVarInt(recoveryCount);
        buf.writeLong(heldSellValue);
        buf.writeUtf(account, 64);
        buf.writeLong(landBalance);
        buf.writeVarLong(landRent);
        buf.writeVarInt(landChunks);
        buf.writeInt(graceDays);
        buf.writeBoolean(showGuide);
        buf.writeVarInt(hudAccounts);
        // Only the first 64 accounts are sent; the count written is the capped one, so the reader
        // loops exactly that many times.
        int n = Math.min(accounts.size(), MAX_ACCOUNTS);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            AccountLine a = accounts.get(i);
            buf.writeUtf(a.name(), 64);
            buf.writeVarLong(a.balance());
            buf.writeBoolean(a.owner());
            buf.writeUtf(a.ownerName(), 64);
            int m = Math.min(a.members().size(), 256);
            buf.writeVarInt(m);
            for (int j = 0; j < m; j++) buf.writeUtf(a.members().get(j), 64);
        }
        writeTail(buf);
    }

    /**
     * Must run after the account list, since read calls readVarLong and readInvites only after
     * readAccounts.
     */
    private void writeTail(FriendlyByteBuf buf) {
        buf.writeVarLong(walletBalance);
        // Invites are capped at 64 entries of up to 128 characters each, twice the length allowed
        // for account names.
        buf.writeVarInt(Math.min(invites.size(), 64));
        for (int i = 0; i < Math.min(invites.size(), 64); i++) buf.writeUtf(invites.get(i), 128);
    }

    private static List<String> readInvites(FriendlyByteBuf buf) {
        // The count is capped again on read, matching writeTail's limit, so a larger claimed count
        // cannot grow the list.
        int n = Math.min(buf.readVarInt(), 64);
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.readUtf(128));
        return out;
    }

    private static List<AccountLine> readAccounts(FriendlyByteBuf buf) {
        int n = Math.min(buf.readVarInt(), MAX_ACCOUNTS);
        List<AccountLine> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = buf.readUtf(64);
            long balance = buf.readVarLong();
            boolean owner = buf.readBoolean();
            String ownerName = buf.readUtf(64);
            int m = Math.min(buf.readVarInt(), 256);
            List<String> members = new ArrayList<>(m);
            for (int j = 0; j < m; j++) members.add(buf.readUtf(64));
            out.add(new AccountLine(name, balance, owner, ownerName, members));
        }
        return out;
    }

    private static BankInfoPayload read(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so their order here is the wire
        // order; moving a field in the record means moving its write and read calls to match.
        return new BankInfoPayload(
                buf.readBoolean(),
                buf.readVarLong(),
                buf.readLong(),
                buf.readUtf(64),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readUtf(64),
                buf.readBoolean(),
                buf.readLong(),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readLong(),
                buf.readUtf(64),
                buf.readLong(),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readInt(),
                buf.readBoolean(),
                buf.readVarInt(),
                readAccounts(buf),
                buf.readVarLong(),
                readInvites(buf)
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
