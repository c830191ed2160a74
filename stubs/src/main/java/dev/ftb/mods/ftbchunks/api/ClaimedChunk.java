// Stand-in for FTB Chunks: one claimed chunk, its owning team's data and its position.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public record ClaimedChunk(ChunkTeamData getTeamData, ChunkDimPos getPos) {
    @Override public String toString() { return "ClaimedChunk" + getPos + " by " + getTeamData.getTeam().getShortName(); }
}
