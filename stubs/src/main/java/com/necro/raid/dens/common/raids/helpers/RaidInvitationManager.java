// Stand-in for the raid mod's RaidInvitationManager: invites players to a crystal's raid, or starts it with its participants.
package com.necro.raid.dens.common.raids.helpers;

import com.necro.raid.dens.common.blocks.entity.RaidCrystalBlockEntity;
import com.necro.raid.dens.common.raids.RaidInstance;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RaidInvitationManager {
    private RaidInvitationManager() {}

    /** Each invited player is told of the raid and gets its invitation; a ready check opens for the host and them. */
    public static void sendInvitations(class_3222 host, List<class_3222> invited, UUID raidId) {
        RaidInstance raid = RaidHelper.ACTIVE_RAIDS.get(raidId);
        if (raid == null) return;
        for (class_3222 player : invited) {
            RaidHelper.REQUESTS.put(player.method_5667(), raidId);
            player.method_43496(class_2561.method_43470(host.name() + " invites you to a raid against "
                + raid.getRaidBoss().properties().getSpecies() + " (tier " + (raid.getRaidBoss().tier().ordinal() + 1) + ")"));
        }
        List<class_3222> players = new ArrayList<>(invited);
        players.add(0, host);
        RaidReadyManager.open(raidId, players);
    }

    /** The crystal's raid, opened by the host, starts at once for its participants. */
    public static void startRaidWithParticipants(class_3222 host, RaidCrystalBlockEntity crystal, List<class_3222> participants) {
        RaidInstance raid = RaidHelper.ACTIVE_RAIDS.get(crystal.getRaidId());
        if (raid != null) raid.start(new ArrayList<>(participants));
    }
}
