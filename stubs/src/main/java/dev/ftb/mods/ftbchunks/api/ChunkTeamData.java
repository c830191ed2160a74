// Stand-in for FTB Chunks: a team's claim data; claiming and unclaiming fire ClaimedChunkEvent.
package dev.ftb.mods.ftbchunks.api;

import java.util.List;
import java.util.UUID;

import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import net.minecraft.commands.CommandSourceStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChunkTeamData {
    private static final Logger LOGGER = LoggerFactory.getLogger("FTB Chunks stand-in");

    /** A team: its id, its owner (a player) and its short name. */
    public record Team(UUID getId, UUID getOwner, String getShortName) {}

    private final ClaimedChunkManager manager;
    private final Team team;

    ChunkTeamData(ClaimedChunkManager manager, Team team) {
        this.manager = manager;
        this.team = team;
    }

    public Team getTeam() { return team; }

    /** Claims a free chunk for this team, then tells AFTER_CLAIM; false when it is already claimed.
     *  {@code sync} would send the change to clients' maps; the stand-in has no client map. */
    public boolean claim(CommandSourceStack source, ChunkDimPos pos, boolean sync) {
        ClaimedChunk chunk = new ClaimedChunk(this, pos);
        if (!manager.put(chunk)) return false;
        fire(ClaimedChunkEvent.AFTER_CLAIM.listeners(), source, chunk, "AFTER_CLAIM");
        return true;
    }

    /** Frees a chunk this team holds, then tells AFTER_UNCLAIM; false when this team doesn't hold it. */
    public boolean unclaim(CommandSourceStack source, ChunkDimPos pos, boolean sync) {
        ClaimedChunk chunk = manager.remove(pos, this);
        if (chunk == null) return false;
        fire(ClaimedChunkEvent.AFTER_UNCLAIM.listeners(), source, chunk, "AFTER_UNCLAIM");
        return true;
    }

    private static void fire(List<ClaimedChunkEvent.After> listeners, CommandSourceStack source, ClaimedChunk chunk, String name) {
        for (ClaimedChunkEvent.After l : listeners) {
            try {
                l.after(source, chunk);
            } catch (RuntimeException e) {
                LOGGER.warn("{} listener {} failed: {}", name, l, e.toString());
            }
        }
    }

    @Override public String toString() { return "ChunkTeamData[" + team.getShortName() + "]"; }
}
