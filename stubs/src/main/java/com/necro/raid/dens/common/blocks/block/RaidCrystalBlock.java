// Stand-in for the raid mod's RaidCrystalBlock: a player using a raid crystal opens a raid against its boss.
package com.necro.raid.dens.common.blocks.block;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.necro.raid.dens.common.blocks.entity.RaidCrystalBlockEntity;
import com.necro.raid.dens.common.raids.RaidInstance;
import com.necro.raid.dens.common.raids.helpers.RaidHelper;
import com.necro.raid.dens.common.raids.helpers.RaidReadyManager;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import java.util.UUID;

public class RaidCrystalBlock {
    /** Refused while the player is in a raid or its ready check; otherwise the crystal's raid opens, its boss named. */
    public boolean startOrJoinRaid(class_1657 player, class_2680 state, RaidCrystalBlockEntity crystal, class_1799 stack) {
        class_3222 user = (class_3222) player;
        if (RaidHelper.raidOf(user) != null || RaidReadyManager.isInReadyCheck(user)) {
            player.method_7353(class_2561.method_43470("You are already in a raid."), false);
            return false;
        }
        RaidInstance raid = new RaidInstance(UUID.randomUUID(), crystal.getBoss());
        RaidHelper.ACTIVE_RAIDS.put(raid.getId(), raid);
        crystal.setRaidId(raid.getId());
        PokemonProperties boss = crystal.getBoss().properties();
        player.method_7353(class_2561.method_43470("The crystal glows: a raid against " + boss.getSpecies() + " (tier "
            + (crystal.getBoss().tier().ordinal() + 1) + ") opens."), false);
        return true;
    }
}
