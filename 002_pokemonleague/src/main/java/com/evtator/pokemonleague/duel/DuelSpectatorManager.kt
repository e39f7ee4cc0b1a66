/*
 * Tracks players who watch another player's duel and stores the position each one had before
 * watching, so it can be restored later. addSpectator runs a chain of checks on the duel, badge
 * and player, records the position, then moves the player to the arena's lobby. removeSpectator
 * takes the record out and teleports the player back. endAllSpectators clears every watcher of one
 * session. All of this state lives in a single concurrent map keyed by player UUID.
 */
package com.evtator.pokemonleague.duel

import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The map is the only state here; a player counts as spectating exactly while an entry exists for
 * their UUID.
 */
object DuelSpectatorManager {
    // Track spectators: playerId -> DuelSpectatorInfo
    private val spectators = ConcurrentHashMap<UUID, DuelSpectatorInfo>()

    /**
     * Holds the pose captured just before teleporting, plus the session being watched, which
     * endAllSpectators and getSpectatorCount filter on.
     */
    data class DuelSpectatorInfo(
        val originalWorld: String,
        val originalX: Double,
        val originalY: Double,
        val originalZ: Double,
        val originalYaw: Float,
        val originalPitch: Float,
        val watchingSessionId: UUID
    )

    /**
     * Checks run in a fixed order, and the first failure sends a message and returns false before
     * anything is stored, so a refused player is never left half-registered.
     */
    fun addSpectator(player: class_3222, sessionId: UUID): Boolean {
        // Check if duel exists
        val session = DuelManager.getActiveSessions().find { it.sessionId == sessionId }
        if (session == null) {
            player.method_43496(
                class_2561.method_43470("Ce duel n'existe plus!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if player has required badge to spectate this gym
        val gymData = GymManager.getGymConfig().getGym(session.arenaId)
        // The badge check is skipped when the arena has no gym config or that gym needs no badge.
        val requiredBadge = gymData?.requiredBadge
        if (gymData != null && requiredBadge != null) {
            val profile = PlayerProfileManager.getProfile(player.method_5667())
            // A player with no profile, or without the badge entry, is treated as lacking the
            // badge.
            val hasBadge = profile?.badges?.getBadgeById(requiredBadge)?.obtained ?: false

            if (!hasBadge) {
                // Falls back to the raw badge id when no gym lists this badge, so the message
                // still names something.
                val requiredBadgeName = GymManager.getGymConfig().gyms.find { it.badgeId == requiredBadge }?.badgeName ?: requiredBadge
                player.method_43496(
                    class_2561.method_43470("Vous n'avez pas le badge requis pour spectate cette arene!")
                        .method_27694 { it.method_36139(0xFF5555) }
                )
                player.method_43496(
                    class_2561.method_43470("Badge requis: $requiredBadgeName")
                        .method_27694 { it.method_36139(0xFFAA00) }
                )
                return false
            }
        }

        // Check if player is a participant in the duel
        if (session.allPlayerIds.contains(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous ne pouvez pas spectate votre propre duel!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if player is already spectating
        if (isSpectating(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous etes deja en train de spectate!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if player is in a duel
        if (DuelManager.isPlayerInDuel(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous ne pouvez pas spectate pendant un duel!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if player is in a gym battle
        if (GymManager.isPlayerActive(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous ne pouvez pas spectate pendant un defi d'arene!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Save original position
        val worldName = player.method_37908().method_27983().method_29177().toString()
        // The pose is captured before any teleport, so removeSpectator returns the player to where
        // they stood before watching.
        val info = DuelSpectatorInfo(
            originalWorld = worldName,
            originalX = player.method_23317(),
            originalY = player.method_23318(),
            originalZ = player.method_23321(),
            originalYaw = player.method_36454(),
            originalPitch = player.method_36455(),
            watchingSessionId = sessionId
        )

        // The entry is stored even when gymData is null; the player is then counted as spectating
        // but is not moved.
        spectators[player.method_5667()] = info

        // Teleport to the gym lobby
        if (gymData != null) {
            val lobbyPos = gymData.lobbyPosition
            val worldKey = class_2960.method_12829(lobbyPos.world)
            // Finds the world whose key matches the stored id; if none matches or the id does not
            // parse, the player's own fallback world is used instead.
            val targetWorld = player.field_13995.method_29435().find { it.method_29177() == worldKey }
                ?.let { player.field_13995.method_3847(it) } ?: player.method_51469()
            player.method_14251(targetWorld, lobbyPos.x, lobbyPos.y, lobbyPos.z, lobbyPos.yaw, lobbyPos.pitch)
        }

        // With team1 "Ash, Misty" and team2 "Brock", the message reads "Ash, Misty vs Brock".
        val team1Names = session.team1.joinToString(", ") { it.playerName }
        val team2Names = session.team2.joinToString(", ") { it.playerName }

        // Send confirmation
        player.method_43496(
            class_2561.method_43470("Vous spectate le duel: $team1Names vs $team2Names")
                .method_27694 { it.method_36139(0x55FF55) }
        )
        player.method_43496(
            class_2561.method_43470("Utilisez /duel stopspectate pour arreter")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )

        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} started spectating duel ${session.sessionId}")
        return true
    }

    fun removeSpectator(player: class_3222) {
        // Removing first makes this a no-op for non-spectators and for repeated calls.
        val info = spectators.remove(player.method_5667()) ?: return

        val worldKey = class_2960.method_12829(info.originalWorld)
        // Same world lookup and fallback as in addSpectator, here using the saved world id.
        val targetWorld = player.field_13995.method_29435().find { it.method_29177() == worldKey }
            ?.let { player.field_13995.method_3847(it) } ?: player.method_51469()
        player.method_14251(
            targetWorld,
            info.originalX,
            info.originalY,
            info.originalZ,
            info.originalYaw,
            info.originalPitch
        )

        player.method_43496(
            class_2561.method_43470("Vous avez arrete de spectate.")
                .method_27694 { it.method_36139(0xFFAA00) }
        )

        PokemonLeagueMod.LOGGER.info("${player.method_5477().string} stopped spectating")
    }

    fun isSpectating(playerId: UUID): Boolean {
        return spectators.containsKey(playerId)
    }

    fun getSpectatingSession(playerId: UUID): UUID? {
        return spectators[playerId]?.watchingSessionId
    }

    fun endAllSpectators(sessionId: UUID) {
        // Keys are copied to a list first, because removeSpectator changes the map while the loop
        // runs.
        val spectatorsToRemove = spectators.filter { it.value.watchingSessionId == sessionId }.keys.toList()

        spectatorsToRemove.forEach { spectatorId ->
            val player = server()?.method_3760()?.method_14602(spectatorId)
            // Players found online are teleported back with a message, while offline ones are only
            // dropped, and their saved position is discarded.
            if (player != null) {
                removeSpectator(player)
            } else {
                spectators.remove(spectatorId)
            }
        }
    }

    fun getSpectatorCount(sessionId: UUID): Int {
        // Scans every entry, so the cost grows with the total number of spectators.
        return spectators.values.count { it.watchingSessionId == sessionId }
    }

    /**
     * Handle player disconnection during spectate
     */
    fun handlePlayerDisconnect(player: class_3222) {
        // Only drops the entry, with no teleport or message, so the saved position is lost.
        spectators.remove(player.method_5667())
    }

    /**
     * Get a snapshot of all spectators
     */
    fun getAllSpectators(): Map<UUID, DuelSpectatorInfo> {
        // Returns a copy, so later changes to the map do not show up in the result.
        return spectators.toMap()
    }
}
