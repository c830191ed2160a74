/*
 * Carries integer grades keyed by quest id, with two boolean display flags. The composite codec
 * writes the map as a count followed by key and value pairs, then the two flags, and decodes the
 * map into a new HashMap.
 */
package net.torletra.network.payload;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.torletra.TorleTra;

/** Quest grades keyed by quest id, with two display flags. */
public record QuestGradesPayload(Map<ResourceLocation, Integer> grades, boolean showLabels,
                                 boolean override)
        implements CustomPacketPayload {

    public static final Type<QuestGradesPayload> TYPE = new Type<>(TorleTra.id("quest_grades"));

    /**
     * The map comes back as a HashMap, so the sender's entry order is not kept. If the same key
     * appears twice in the data, the later value replaces the earlier one.
     */
    public static final StreamCodec<ByteBuf, QuestGradesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ResourceLocation.STREAM_CODEC, ByteBufCodecs.VAR_INT),
            QuestGradesPayload::grades,
            ByteBufCodecs.BOOL, QuestGradesPayload::showLabels,
            ByteBufCodecs.BOOL, QuestGradesPayload::override,
            QuestGradesPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
