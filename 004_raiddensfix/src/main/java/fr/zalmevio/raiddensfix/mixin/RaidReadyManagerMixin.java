/*
 * Hooks RaidReadyManager.startBattleWithCheck for the ready-check start path. At its head, one
 * injection drops players who are null, fail method_5805 or have no Pokemon accepted by
 * findFirstValidPokemon, and another saves pre-raid state for the player list. At its tail, the
 * boss is repositioned, a position resync is scheduled 13 ticks later and a watchdog is set for
 * each live player. The ReadyCheckData is shared: removals made at the head change what the
 * original method and the tail hook see.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.necro.raid.dens.common.data.dimension.RaidRegion;
import com.necro.raid.dens.common.raids.helpers.RaidJoinHelper;
import com.necro.raid.dens.common.raids.helpers.RaidReadyManager;

import fr.zalmevio.raiddensfix.RaidRecoveryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3738;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RaidReadyManager.class, remap = false)
public class RaidReadyManagerMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    @Inject(
        method = "startBattleWithCheck(Lcom/necro/raid/dens/common/raids/helpers/RaidReadyManager$ReadyCheckData;)V",
        at = @At("HEAD")
    )
    private static void raiddensfix_preValidatePlayers(RaidReadyManager.ReadyCheckData check, CallbackInfo ci) {
        // Removals are collected here and applied in a second loop, because removing from
        // playerList while iterating it would break the iteration.
        List<class_3222> toRemove = new ArrayList<>();

        for (class_3222 player : check.playerList()) {
            if (player == null || !player.method_5805()) {
                toRemove.add(player);
                continue;
            }

            // A player with no valid Pokemon gets a chat message in 0xFF5555 and is marked for
            // removal.
            Pokemon validPokemon = RaidReadyManager.findFirstValidPokemon(player);
            if (validPokemon == null) {
                LOGGER.warn("[RaidDensFix] Player {} has no valid Pokemon, removing from raid before TP", player.method_5477().getString());
                player.method_7353(
                    class_2561.method_43470("[Raid Fix] Vous n'avez aucun Pokemon valide pour ce raid. Vous avez ete retire.")
                        .method_27694(style -> style.method_36139(0xFF5555)),
                    false
                );
                toRemove.add(player);
            }
        }

        // Each player is removed from four places: by UUID from participants and readyPlayers, by
        // reference from playerList, and through RaidJoinHelper. Null entries were collected above
        // but are skipped here, since they have no UUID.
        for (class_3222 player : toRemove) {
            if (player == null) continue;
            check.participants().remove(player.method_5667());
            check.readyPlayers().remove(player.method_5667());
            check.playerList().remove(player);
            RaidJoinHelper.removeParticipant(player);
        }

        if (!toRemove.isEmpty()) {
            LOGGER.info("[RaidDensFix] Removed {} invalid players from raid check", toRemove.size());
        }
    }

    // Save pre-raid state before battle starts
    @Inject(method = "startBattleWithCheck(Lcom/necro/raid/dens/common/raids/helpers/RaidReadyManager$ReadyCheckData;)V", at = @At("HEAD"))
    private static void raiddensfix_savePreRaidState(RaidReadyManager.ReadyCheckData check, CallbackInfo ci) {
        // The copy keeps the list handed to savePreRaidState apart from later changes to
        // playerList.
        List<class_3222> players = new ArrayList<>(check.playerList());
        RaidRecoveryManager.savePreRaidState(players);
    }

    @Inject(method = "startBattleWithCheck(Lcom/necro/raid/dens/common/raids/helpers/RaidReadyManager$ReadyCheckData;)V", at = @At("TAIL"))
    private static void raiddensfix_postBattleSetup(RaidReadyManager.ReadyCheckData check, CallbackInfo ci) {
        // After battle starts, continue with post-battle setup
        if (check.playerList().isEmpty()) return;

        // The first player only serves to reach the server. An empty list or a null first entry
        // skips all setup.
        class_3222 firstPlayer = check.playerList().get(0);
        if (firstPlayer == null) return;

        MinecraftServer server = firstPlayer.method_5682();
        if (server == null) return;

        // Unlike the invitation path, the raid id and region come straight from the check data, so
        // no search of active raids is needed.
        UUID raidId = check.raidId();
        RaidRegion region = check.region();

        // Reposition boss after battle starts
        RaidRecoveryManager.repositionBoss(raidId, region);

        // Resync player positions 13 ticks later, after the client loads chunks
        List<class_3222> playersCopy = new ArrayList<>(check.playerList());
        // playersCopy fixes the players as they were at setup for the task that runs at the
        // current tick counter plus 13.
        server.method_18858(new class_3738(server.method_3780() + 13, () -> {
            RaidRecoveryManager.resyncPlayerPositions(playersCopy, region);
        }));

        // Schedule watchdog for limbo detection
        long currentTick = server.method_30002().method_8510();
        // Unlike the resync, the watchdog loop reads the live playerList rather than the copy.
        for (class_3222 player : check.playerList()) {
            if (player != null && player.method_5805()) {
                RaidRecoveryManager.INSTANCE.scheduleWatchdog(player, currentTick);
            }
        }

        LOGGER.debug("[RaidDensFix] Boss repositioned, player resync scheduled, watchdog set for {} players (ready check path)", check.playerList().size());
    }
}
