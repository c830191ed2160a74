package net.torletra.fx;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Sound cues for money, heard only by the player concerned. */
public final class CoinFx {

    private CoinFx() {
    }

    /** Coins changing hands: picked up, poured out, paid over the counter. */
    public static void clink(ServerPlayer player) {
        player.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    /** Money arriving in the wallet or pouch: a deposit, a payout, a delivery. */
    public static void chime(ServerPlayer player) {
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.4f);
    }
}
