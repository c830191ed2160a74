/*
 * Registers four attachment types through one deferred register. Each has a default factory and a
 * codec for saving, and is copied when the holder dies. Callers read and write values through the
 * holders once the register has fired. The default factory supplies a value for any holder that
 * has never stored one.
 */
package net.torletra.registry;

import com.mojang.serialization.Codec;

import java.util.List;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.torletra.reward.PendingReward;
import net.torletra.wallet.HudSettings;
import net.torletra.wallet.PlayerEconomy;

/** Player data attachments, all kept across death. */
public final class ModAttachments {

    /**
     * Every holder below resolves only after this register is attached to the mod event bus. All
     * ids fall under the "torletra" namespace.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "torletra");

    /** Wallet balance stored as a plain long. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> DIGITAL_WALLET =
            ATTACHMENT_TYPES.register("digital_wallet", () ->
                    AttachmentType.builder(() -> 0L)
                            .serialize(Codec.LONG)
                            .copyOnDeath()
                            .build());

    /**
     * The default is the shared HudSettings.DEFAULT constant, returned as-is wherever nothing is
     * saved. Only the fields that HudSettings.CODEC covers are saved.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<HudSettings>> HUD_SETTINGS =
            ATTACHMENT_TYPES.register("hud_settings", () ->
                    AttachmentType.builder(() -> HudSettings.DEFAULT)
                            .serialize(HudSettings.CODEC)
                            .copyOnDeath()
                            .build());

    /**
     * The explicit type witness gives the builder List<PendingReward> instead of the List<Object>
     * that List.of() would infer. The default is an immutable empty list, so code that adds a
     * reward must store a new list rather than mutate the current one.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<PendingReward>>> PENDING_REWARDS =
            ATTACHMENT_TYPES.register("pending_rewards", () ->
                    AttachmentType.<List<PendingReward>>builder(() -> List.<PendingReward>of())
                            .serialize(PendingReward.CODEC.listOf())
                            .copyOnDeath()
                            .build());

    /**
     * The shared PlayerEconomy.DEFAULT instance is the starting value, and PlayerEconomy.CODEC
     * decides what persists.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<PlayerEconomy>> ECONOMY =
            ATTACHMENT_TYPES.register("economy", () ->
                    AttachmentType.builder(() -> PlayerEconomy.DEFAULT)
                            .serialize(PlayerEconomy.CODEC)
                            .copyOnDeath()
                            .build());

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModAttachments() {}
}
