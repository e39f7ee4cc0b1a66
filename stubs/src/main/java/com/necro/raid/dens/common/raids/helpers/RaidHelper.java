// Stand-in for the raid mod's RaidHelper: the active raids, the invitations waiting for an answer, and the way back from a
// raid to where the player came from.
package com.necro.raid.dens.common.raids.helpers;

import com.necro.raid.dens.common.raids.RaidInstance;
import net.minecraft.class_1934;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class RaidHelper {
    public static final Map<UUID, RaidInstance> ACTIVE_RAIDS = new LinkedHashMap<>();
    /** Invitations waiting for an answer: the invited player's id to the raid's. */
    static final Map<UUID, UUID> REQUESTS = new HashMap<>();
    private static final Map<UUID, Place> RETURNS = new HashMap<>();

    private record Place(class_3218 world, double x, double y, double z) {}

    private RaidHelper() {}

    /** The active raid the player has entered, null when none. */
    public static RaidInstance raidOf(class_3222 player) {
        RaidJoinHelper.Participant participant = RaidJoinHelper.getParticipant(player);
        return participant == null ? null : ACTIVE_RAIDS.get(participant.raid());
    }

    /** Keeps the place the player enters a raid from. */
    public static void rememberReturn(class_3222 player) {
        RETURNS.put(player.method_5667(), new Place(player.method_51469(), player.method_23317(), player.method_23318(), player.method_23321()));
    }

    /** Sends the player back where they entered the raid from (else to the overworld's spawn), in survival mode. */
    public static void teleportFromRaid(class_3222 player) {
        Place back = RETURNS.remove(player.method_5667());
        if (back == null) {
            class_3218 overworld = player.field_13995.method_30002();
            class_2338 spawn = overworld.method_43126();
            back = new Place(overworld, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5);
        }
        player.method_14251(back.world(), back.x(), back.y(), back.z(), player.method_36454(), player.method_36455());
        player.method_7336(class_1934.field_9215);
    }

    public static void removeRequests(UUID player) { REQUESTS.remove(player); }
}
