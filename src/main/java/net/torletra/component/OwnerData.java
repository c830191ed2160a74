/*
 * Pairs a player UUID with a name. One codec saves the fields as id and name, and one stream codec
 * sends the UUID and then the name as UTF-8.
 */
package net.torletra.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Owner identity: player UUID and name. */
public record OwnerData(UUID id, String name) {

    public static final Codec<OwnerData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(OwnerData::id),
            Codec.STRING.fieldOf("name").forGetter(OwnerData::name)
    ).apply(i, OwnerData::new));

    public static final StreamCodec<ByteBuf, OwnerData> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, OwnerData::id,
            ByteBufCodecs.STRING_UTF8, OwnerData::name,
            OwnerData::new);

    /**
     * Compares the UUID only, so the stored name never affects the result. A null argument gives
     * false.
     */
    public boolean isOwner(UUID player) {
        return this.id.equals(player);
    }
}
