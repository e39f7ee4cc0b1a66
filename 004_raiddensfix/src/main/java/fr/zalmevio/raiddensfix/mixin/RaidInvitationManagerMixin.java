/*
 * Hooks the solo/invitation start path of RaidInvitationManager. At the head of
 * startRaidWithParticipants it saves pre-raid state for every participant plus the host. At the
 * tail it finds the new raid by its host, repositions the boss, schedules a position resync 13
 * ticks later and sets a watchdog for each live player. A third hook translates the species name
 * read while invitations are sent.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.necro.raid.dens.common.blocks.entity.RaidCrystalBlockEntity;
import com.necro.raid.dens.common.data.dimension.RaidRegion;
import com.necro.raid.dens.common.raids.RaidInstance;
import com.necro.raid.dens.common.raids.helpers.RaidHelper;
import com.necro.raid.dens.common.raids.helpers.RaidInvitationManager;
import com.necro.raid.dens.common.raids.helpers.RaidRegionHelper;

import fr.zalmevio.raiddensfix.RaidRecoveryManager;
import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RaidInvitationManager.class, remap = false)
public class RaidInvitationManagerMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    // Save pre-raid state before battle starts
    @Inject(method = "startRaidWithParticipants(Lnet/minecraft/class_3222;Lcom/necro/raid/dens/common/blocks/entity/RaidCrystalBlockEntity;Ljava/util/List;)V", at = @At("HEAD"))
    private static void raiddensfix_savePreRaidState(class_3222 host, RaidCrystalBlockEntity crystal, List<class_3222> participants, CallbackInfo ci) {
        // The list is copied so that adding the host leaves the caller's participants list
        // unchanged. The contains check keeps the host from appearing twice when it is already a
        // participant.
        List<class_3222> allPlayers = new ArrayList<>(participants);
        if (!allPlayers.contains(host)) {
            allPlayers.add(host);
        }
        RaidRecoveryManager.savePreRaidState(allPlayers);
    }

    @Inject(method = "startRaidWithParticipants(Lnet/minecraft/class_3222;Lcom/necro/raid/dens/common/blocks/entity/RaidCrystalBlockEntity;Ljava/util/List;)V", at = @At("TAIL"))
    private static void raiddensfix_postRaidSetup(class_3222 host, RaidCrystalBlockEntity crystal, List<class_3222> participants, CallbackInfo ci) {
        // Without a server nothing can be scheduled, so all post-start setup is skipped.
        MinecraftServer server = host.method_5682();
        if (server == null) {
            return;
        }

        UUID raidId = null;
        // No raid id is passed in, so ACTIVE_RAIDS is scanned for the first instance whose players
        // include the host. If the host appears in more than one instance, whichever the map
        // iterates first wins.
        for (Map.Entry<UUID, RaidInstance> entry : RaidHelper.ACTIVE_RAIDS.entrySet()) {
            RaidInstance instance = entry.getValue();
            if (instance != null && instance.getPlayers().contains(host)) {
                raidId = entry.getKey();
                break;
            }
        }

        // With no matching raid, the boss is not repositioned, no resync is scheduled and no
        // watchdog is set.
        if (raidId == null) {
            LOGGER.warn("[RaidDensFix] Could not find raid ID for host {} in solo/invitation path", host.method_5477().getString());
            return;
        }

        RaidRegion region = RaidRegionHelper.getRegion(raidId);

        // Reposition boss after battle starts
        RaidRecoveryManager.repositionBoss(raidId, region);

        // Resync player positions 13 ticks later, after the client loads chunks
        // A snapshot is taken now, so the task that runs 13 ticks later sees the participants as
        // they were at setup, even if the list changes. The host is added if absent, as for the
        // pre-raid state.
        List<class_3222> participantsCopy = new ArrayList<>(participants);
        if (!participantsCopy.contains(host)) {
            participantsCopy.add(host);
        }
        // The task is due at the server's tick counter plus 13, so a counter of 1000 gives 1013.
        // The lambda uses the region captured here.
        server.method_18858(new class_3738(server.method_3780() + 13, () -> {
            RaidRecoveryManager.resyncPlayerPositions(participantsCopy, region);
        }));

        // Schedule watchdog for limbo detection
        long currentTick = server.method_30002().method_8510();
        // The loop iterates the snapshot, so the host is covered even when it is missing from
        // participants. Null entries and players failing method_5805 get no watchdog.
        for (class_3222 player : participantsCopy) {
            if (player != null && player.method_5805()) {
                RaidRecoveryManager.INSTANCE.scheduleWatchdog(player, currentTick);
            }
        }

        LOGGER.debug("[RaidDensFix] Boss repositioned, player resync scheduled, watchdog set for {} players (invitation/solo path)", participantsCopy.size());
    }

    /**
     * Every getSpecies() call in sendInvitations is redirected here. A null species returns null
     * without a lookup, and a log line is written only when the name changed.
     */
    @Redirect(
            method = "sendInvitations(Lnet/minecraft/class_3222;Ljava/util/List;Ljava/util/UUID;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/api/pokemon/PokemonProperties;getSpecies()Ljava/lang/String;"
            )
    )
    private static String raiddensfix_translateInvitationSpecies(PokemonProperties properties) {
        String englishName = properties.getSpecies();
        if (englishName == null) {
            return null;
        }
        String frenchName = SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
        if (!englishName.equals(frenchName)) {
            LOGGER.debug("[RaidDensFix] Translated invitation species: {} -> {}", englishName, frenchName);
        }
        return frenchName;
    }
}
