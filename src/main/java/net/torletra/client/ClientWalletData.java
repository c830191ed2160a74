/*
 * Keeps the client's copy of wallet state in static fields: balance, whether a balance has
 * arrived, HUD visibility and corner, account name, display lines, pending reward count, and a
 * running change amount with its timestamp. Getters are public and setters package-private, so
 * only this package writes. reset clears everything except the two HUD settings.
 */
package net.torletra.client;

import java.util.List;

import net.minecraft.Util;
import net.torletra.network.payload.WalletSyncPayload;
import net.torletra.wallet.HudSettings;

public final class ClientWalletData {

    private static long balance;
    private static boolean known;
    private static boolean hudVisible = true;
    private static HudSettings.Corner hudCorner = HudSettings.Corner.HOTBAR;
    private static String account = "";
    /**
     * Always unmodifiable: setLines turns null into an empty list and copies anything else, and
     * List.copyOf throws on null elements.
     */
    private static List<WalletSyncPayload.Line> lines = List.of();
    private static int pendingRewards;
    private static long lastChange;
    private static long lastChangeTime;

    public static long getBalance() {
        return balance;
    }

    public static boolean isKnown() {
        return known;
    }

    public static boolean hudVisible() {
        return hudVisible;
    }

    public static HudSettings.Corner hudCorner() {
        return hudCorner;
    }

    public static String account() {
        return account;
    }

    static void setAccount(String name) {
        account = name == null ? "" : name;
    }

    public static List<WalletSyncPayload.Line> lines() {
        return lines;
    }

    static void setLines(List<WalletSyncPayload.Line> l) {
        lines = l == null ? List.of() : List.copyOf(l);
    }

    public static int pendingRewards() {
        return pendingRewards;
    }

    static void setPendingRewards(int n) {
        pendingRewards = n;
    }

    /** The most recent balance delta, summed over changes less than 3 seconds apart; 0 = none yet. */
    public static long lastChange() {
        return lastChange;
    }

    /**
     * Before any change lastChangeTime is 0, so this returns the raw clock value rather than a
     * small number.
     */
    public static long msSinceChange() {
        return Util.getMillis() - lastChangeTime;
    }

    /**
     * The first balance after start or reset records no change because known is still false.
     * Example: balance 1000 set to 1200 gives lastChange 200; 1 s later 1150 is recent, so 150; 4
     * s later 1300 restarts at 150. A total that sums to exactly 0 also restarts.
     */
    static void setBalance(long cents) {
        if (known && cents != balance) {
            boolean recent = lastChange != 0 && Util.getMillis() - lastChangeTime < 3000;
            lastChange = recent ? lastChange + (cents - balance) : cents - balance;
            lastChangeTime = Util.getMillis();
        }
        balance = cents;
        known = true;
    }

    static void setHud(boolean visible, int corner) {
        hudVisible = visible;
        hudCorner = HudSettings.Corner.byIndex(corner);
    }

    static void reset() {
        balance = 0;
        known = false;
        pendingRewards = 0;
        account = "";
        lines = List.of();
        lastChange = 0;
        lastChangeTime = 0;
    }

    private ClientWalletData() {
    }
}
