/*
 * Carries one account's details from server to client and encodes them by hand with
 * FriendlyByteBuf. write and read must handle the same fields in the same order with the same
 * encodings and limits. Lists are capped on both sides at 256 members, 256 invites and MAX_HISTORY
 * history entries, so a stream produced by write always decodes in full.
 */
package net.torletra.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.torletra.TorleTra;
import net.torletra.wallet.AccountData;

/** Details of one account: balance, limits, members, invites and history. */
public record AccountDetailPayload(
        String name,
        long balance,
        boolean owner,
        int myPerm,
        long dailyLimit,
        long myUsedToday,
        List<Member> members,
        List<String> invites,
        List<AccountData.LogEntry> history
) implements CustomPacketPayload {

    /**
     * Shared by write and read; only the first 60 entries of the history list are sent.
     */
    public static final int MAX_HISTORY = 60;

    public record Member(String name, int perm, boolean owner, long usedToday) {}

    public static final Type<AccountDetailPayload> TYPE =
            new Type<>(TorleTra.id("account_detail"));

    public static final StreamCodec<FriendlyByteBuf, AccountDetailPayload> STREAM_CODEC =
            StreamCodec.ofMember(AccountDetailPayload::write, AccountDetailPayload::read);

    /**
     * writeUtf rejects a string longer than its limit, so names and invites must fit in 64
     * characters and history notes in 128.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(name, 64);
        buf.writeVarLong(balance);
        buf.writeBoolean(owner);
        buf.writeVarInt(myPerm);
        buf.writeVarLong(dailyLimit);
        buf.writeVarLong(myUsedToday);
        buf.writeVarInt(Math.min(members.size(), 256));
        for (int i = 0; i < Math.min(members.size(), 256); i++) {
            Member m = members.get(i);
            buf.writeUtf(m.name(), 64);
            buf.writeVarInt(m.perm());
            buf.writeBoolean(m.owner());
            buf.writeVarLong(m.usedToday());
        }
        buf.writeVarInt(Math.min(invites.size(), 256));
        for (int i = 0; i < Math.min(invites.size(), 256); i++) buf.writeUtf(invites.get(i), 64);
        int h = Math.min(history.size(), MAX_HISTORY);
        buf.writeVarInt(h);
        for (int i = 0; i < h; i++) {
            AccountData.LogEntry e = history.get(i);
            // The time is written as a fixed 8-byte long, not a VarLong, and is read back with
            // readLong.
            buf.writeLong(e.time());
            buf.writeUtf(e.who(), 64);
            // The log type travels as its ordinal, so the LogType order must match on both sides.
            buf.writeVarInt(e.type().ordinal());
            buf.writeVarLong(e.amount());
            buf.writeUtf(e.note(), 128);
        }
    }

    private static AccountDetailPayload read(FriendlyByteBuf buf) {
        String name = buf.readUtf(64);
        long balance = buf.readVarLong();
        boolean owner = buf.readBoolean();
        int myPerm = buf.readVarInt();
        long limit = buf.readVarLong();
        long used = buf.readVarLong();
        // Capping the count again on read bounds the list size even if a stream claims more
        // entries.
        int n = Math.min(buf.readVarInt(), 256);
        List<Member> members = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so the reads run in the same
            // order in which the fields were written.
            members.add(new Member(buf.readUtf(64), buf.readVarInt(), buf.readBoolean(),
                    buf.readVarLong()));
        }
        int k = Math.min(buf.readVarInt(), 256);
        List<String> invites = new ArrayList<>(k);
        for (int i = 0; i < k; i++) invites.add(buf.readUtf(64));
        int h = Math.min(buf.readVarInt(), MAX_HISTORY);
        List<AccountData.LogEntry> history = new ArrayList<>(h);
        AccountData.LogType[] types = AccountData.LogType.values();
        for (int i = 0; i < h; i++) {
            long t = buf.readLong();
            String who = buf.readUtf(64);
            // Clamp the ordinal so an out-of-range value cannot throw during decode.
            AccountData.LogType type = types[Math.floorMod(buf.readVarInt(), types.length)];
            history.add(new AccountData.LogEntry(t, who, type, buf.readVarLong(),
                    buf.readUtf(128)));
        }
        return new AccountDetailPayload(name, balance, owner, myPerm, limit, used, members, invites,
                history);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
