// Stand-in for Open Parties and Claims: xaero.pac.common.server.claims.action.listener.override.api.ClaimActionPermissionOverride.
package xaero.pac.common.server.claims.action.listener.override.api;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/** A listener's verdict on a claim action, with the message shown when it stops it. */
public class ClaimActionPermissionOverride {
    public static final ClaimActionPermissionOverride NONE = new ClaimActionPermissionOverride(ClaimActionPermissionOverrideType.NONE, null);

    private final ClaimActionPermissionOverrideType type;
    @Nullable
    private final Component message;

    public ClaimActionPermissionOverride(ClaimActionPermissionOverrideType type, @Nullable Component message) {
        this.type = type;
        this.message = message;
    }

    public ClaimActionPermissionOverrideType getType() {
        return type;
    }

    @Nullable
    public Component getMessage() {
        return message;
    }
}
