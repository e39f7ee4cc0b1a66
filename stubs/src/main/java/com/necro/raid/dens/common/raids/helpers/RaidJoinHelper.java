// Stand-in for the raid mod's RaidJoinHelper: who takes part in which raid, and leaving the queue of a raid not yet started.
package com.necro.raid.dens.common.raids.helpers;

import com.necro.raid.dens.common.raids.RaidInstance;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RaidJoinHelper {
    /** A player's part in a raid. */
    public record Participant(UUID raid) {}

    private static final Map<UUID, Participant> PARTICIPANTS = new HashMap<>();

    private RaidJoinHelper() {}

    public static void addParticipant(class_3222 player, UUID raidId) { PARTICIPANTS.put(player.method_5667(), new Participant(raidId)); }

    public static Participant getParticipant(class_3222 player) { return PARTICIPANTS.get(player.method_5667()); }

    /** Takes the player out of the raid they take part in. */
    public static void removeParticipant(class_3222 player) {
        Participant participant = PARTICIPANTS.remove(player.method_5667());
        RaidInstance raid = participant == null ? null : RaidHelper.ACTIVE_RAIDS.get(participant.raid());
        if (raid != null) raid.getPlayers().remove(player);
    }

    /** Takes the player out of the queue of a raid not yet started (its ready check), telling them when notify is set. */
    public static void removeFromQueue(class_3222 player, boolean notify) {
        if (RaidReadyManager.leave(player) && notify) player.method_43496(class_2561.method_43470("You left the raid queue."));
    }
}
