package net.torletra.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.torletra.component.OwnerData;

/** Item stack components, all saved with the stack and synced to clients. */
public final class ModDataComponents {

    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "torletra");

    /**
     * Owner of an owned item. Synced so client tooltips and the shop screen can see who owns a
     * stack.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<OwnerData>> OWNER =
            COMPONENTS.register("owner", () -> DataComponentType.<OwnerData>builder()
                    .persistent(OwnerData.CODEC)
                    .networkSynchronized(OwnerData.STREAM_CODEC)
                    .build());

    /** Face value of a bank note, in cents. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> NOTE_VALUE =
            COMPONENTS.register("note_value", () -> DataComponentType.<Long>builder()
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG)
                    .build());

    /** Coins held in a pouch, in cents. An empty pouch carries no component (absent = 0). */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> POUCH_CENTS =
            COMPONENTS.register("pouch_cents", () -> DataComponentType.<Long>builder()
                    .persistent(Codec.LONG)
                    .networkSynchronized(ByteBufCodecs.VAR_LONG)
                    .build());

    private ModDataComponents() {}
}
