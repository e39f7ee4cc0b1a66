/*
 * Runs player-versus-player Pokemon duels in gym arenas, from an invitation to a finished best-of
 * series. An invitation is stored in pendingInvitations, with each invited player mapped to it in
 * playerPendingInvite. Once every player accepts, it becomes a session in activeSessions, with
 * each player mapped to it in playerToSession. The session then moves players to the arena, counts
 * down and starts one Cobblemon battle per match; handleBattleResult, called from outside, scores
 * each match until the series ends. Any exit goes through endSession. initialize must run first,
 * and delayed steps scheduled with afterOnServer check that the session still exists before
 * acting.
 */
package com.evtator.pokemonleague.duel

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.scheduling.afterOnServer
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.integration.FTBQuestsIntegration
import com.evtator.pokemonleague.inventory.InventoryManager
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.ranked.RankedItemBlocker
import com.evtator.pokemonleague.ranked.RankedManager
import com.evtator.pokemonleague.ranked.RankedQueue
import com.evtator.pokemonleague.tournament.TournamentManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * A single shared instance, so all duel state lives in the four maps below for the whole server
 * run.
 */
object DuelManager {

    /**
     * Reading this before initialize throws an UninitializedPropertyAccessException. It supplies
     * invitationTimeoutSeconds for new invitations and countdownSeconds before every match, and
     * reloadConfig replaces it without touching running sessions.
     */
    lateinit var config: DuelConfig
        private set

    /**
     * Every player lookup goes through server?., so while this is null (before initialize or after
     * shutdown) lookups yield null and those players are skipped. The expiration checker also
     * stops rescheduling itself once this is null.
     */
    private var server: MinecraftServer? = null

    // Active duel sessions
    private val activeSessions = ConcurrentHashMap<UUID, DuelSession>()

    // Player to session mapping
    private val playerToSession = ConcurrentHashMap<UUID, UUID>()

    // Pending invitations: invitationId -> invitation
    private val pendingInvitations = ConcurrentHashMap<UUID, DuelInvitation>()

    // Player to pending invitation: playerUUID -> invitationId
    private val playerPendingInvite = ConcurrentHashMap<UUID, UUID>()

    fun initialize(server: MinecraftServer) {
        this.server = server
        // The config is loaded before the checker starts, because the checker's first tick may
        // cancel invitations whose timeout came from this config.
        this.config = DuelConfig.load()
        // Starts a self-rescheduling loop that runs for as long as server stays non-null.
        startExpirationChecker()
        PokemonLeagueMod.LOGGER.info("DuelManager initialized")
    }

    /**
     * Cancelled sessions teleport players back and restore their inventories, which needs player
     * lookups, so the sessions end here while server is still set.
     */
    fun shutdown() {
        // Cancel all active sessions
        activeSessions.values.toList().forEach { session ->
            endSession(session.sessionId, cancelled = true)
        }
        // Pending invitations are dropped silently: unlike cancelInvitation, no player is told.
        pendingInvitations.clear()
        playerPendingInvite.clear()
        // Clearing server stops the expiration loop at its next tick, after one last check of the
        // now-empty invitation map.
        server = null
        PokemonLeagueMod.LOGGER.info("DuelManager shutdown")
    }

    fun reloadConfig() {
        // Only the config is reloaded: running sessions and pending invitations keep the values
        // they already read.
        config = DuelConfig.load()
    }

    // ==================== Invitation Expiration Checker ====================

    private fun startExpirationChecker() {
        // Each tick checks expiry first and then schedules the next tick, so the gap between
        // checks is ten seconds plus the time of one check.
        afterOnServer(seconds = 10f) { // Check every 10 seconds
            checkExpiredInvitations()
            // Stops the loop once shutdown has cleared server, so no check outlives the manager.
            if (server != null) {
                startExpirationChecker()
            }
        }
    }

    private fun checkExpiredInvitations() {
        // The expired invitations are collected into a list before any is cancelled, because
        // cancelInvitation removes entries from the same map.
        val expired = pendingInvitations.values.filter { it.isExpired }
        expired.forEach { invitation ->
            cancelInvitation(invitation.invitationId, "Invitation expiree")
        }
    }

    // ==================== Arena Management ====================

    fun isArenaAvailable(arenaId: String): Boolean {
        // Check if used by gym
        if (GymManager.isGymOccupied(arenaId)) return false

        // Check if used by another duel
        if (isArenaOccupiedByDuel(arenaId)) return false
        // An arena is free only if no gym challenge, no duel session and no ranked match is using
        // it; an id that is not in the gym config still counts as free here.
        if (com.evtator.pokemonleague.ranked.RankedManager.isArenaOccupiedByRanked(arenaId)) return false

        return true
    }

    fun isArenaOccupiedByDuel(arenaId: String): Boolean {
        // A linear scan over active sessions. An arena counts as taken from session creation until
        // endSession removes the session, including the countdown and the pause between matches.
        return activeSessions.values.any { it.arenaId == arenaId }
    }

    fun getAvailableArenas(): List<String> {
        // Duel arenas are the gyms from the gym config: each gymId is an arena id, kept in config
        // order.
        return GymManager.getGymConfig().gyms
            .map { it.gymId }
            .filter { isArenaAvailable(it) }
    }

    fun getAllArenasWithStatus(): List<Pair<String, Boolean>> {
        // Lists every gym with a free flag, for example a busy first gym and a free second gym
        // give [(firstId, false), (secondId, true)].
        return GymManager.getGymConfig().gyms.map { gym ->
            Pair(gym.gymId, isArenaAvailable(gym.gymId))
        }
    }

    // ==================== Player Availability ====================

    fun isPlayerInDuel(playerId: UUID): Boolean {
        // True only from session registration until endSession; a player who has only accepted an
        // invitation is not in a duel yet.
        return playerToSession.containsKey(playerId)
    }

    /**
     * The initiator side needs a linear scan of the pending invitations, because initiators are
     * found by initiatorId rather than through the per-player map.
     */
    fun hasPlayerPendingInvite(playerId: UUID): Boolean {
        // An invitation sent counts as well as one received
        return playerPendingInvite.containsKey(playerId) || pendingInvitations.values.any { it.initiatorId == playerId }
    }

    /**
     * A player may start or join a duel only when not in a duel, gym, league, tournament or ranked
     * match or queue and not holding a pending invite.
     */
    fun canPlayerDuel(player: class_3222): Boolean {
        // Not in duel
        if (isPlayerInDuel(player.method_5667())) return false

        // Not in gym
        if (GymManager.isPlayerActive(player.method_5667())) return false

        // Not in league
        if (LeagueManager.isPlayerActive(player.method_5667())) return false

        // Not in tournament, ranked match or ranked queue
        if (TournamentManager.isPlayerInTournament(player.method_5667()) || RankedManager.isPlayerInSession(player.method_5667()) || RankedQueue.isInQueue(player.method_5667())) return false

        // Not having pending invite
        if (hasPlayerPendingInvite(player.method_5667())) return false

        return true
    }

    /**
     * Returns null when the player has no mapping, or when the mapping points to a session that is
     * no longer stored.
     */
    fun getPlayerSession(playerId: UUID): DuelSession? {
        val sessionId = playerToSession[playerId] ?: return null
        return activeSessions[sessionId]
    }

    // ==================== Invitation System ====================

    fun createInvitation(
        initiator: class_3222,
        mode: DuelMode,
        bestOf: BestOf,
        arenaId: String,
        team1Ids: List<UUID>,
        team1Names: List<String>,
        team2Ids: List<UUID>,
        team2Names: List<String>
    ): DuelInvitation? {
        // Get gym info for badge requirement check
        val gymData = GymManager.getGymConfig().getGym(arenaId)
        // The arena id must name a gym in the config, because both the badge rule and the spawn
        // positions come from that gym.
        if (gymData == null) {
            initiator.method_43496(class_2561.method_43470("Arene introuvable!")
                .method_27694 { it.method_36139(0xFF5555) })
            return null
        }

        // Check if all players have the required gym badge
        val requiredBadge = gymData.requiredBadge
        // A gym with no requiredBadge lets anyone duel there; otherwise every player on both teams
        // is checked, the initiator included.
        if (requiredBadge != null) {
            val allPlayerIds = team1Ids + team2Ids
            val playersWithoutBadge = mutableListOf<String>()

            allPlayerIds.forEach { playerId ->
                val profile = PlayerProfileManager.getProfile(playerId)
                // A missing profile, a missing badge entry or a badge not yet obtained all count
                // as no badge.
                val hasBadge = profile?.badges?.getBadgeById(requiredBadge)?.obtained ?: false
                if (!hasBadge) {
                    // The name comes from the same position in the matching names list; a shorter
                    // list falls back, for example team1Ids [A, B] with team1Names ["Ash"] reports
                    // B as "Joueur inconnu".
                    val playerName = if (team1Ids.contains(playerId)) {
                        team1Names.getOrElse(team1Ids.indexOf(playerId)) { "Joueur inconnu" }
                    } else {
                        team2Names.getOrElse(team2Ids.indexOf(playerId)) { "Joueur inconnu" }
                    }
                    playersWithoutBadge.add(playerName)
                }
            }

            if (playersWithoutBadge.isNotEmpty()) {
                // Shows the badgeName of the gym that awards this badge, or the raw badge id when
                // no gym has that badgeId.
                val requiredBadgeName = GymManager.getGymConfig().gyms
                    .find { it.badgeId == requiredBadge }?.badgeName ?: requiredBadge
                // All players without the badge are reported together in one message, so the
                // initiator sees every missing badge at once.
                initiator.method_43496(class_2561.method_43470("Impossible de duel dans cette arene!")
                    .method_27694 { it.method_36139(0xFF5555) })
                initiator.method_43496(class_2561.method_43470("Badge manquant ($requiredBadgeName): ${playersWithoutBadge.joinToString(", ")}")
                    .method_27694 { it.method_36139(0xFFAA00) })
                return null
            }
        }

        // Check if arena is available
        if (!isArenaAvailable(arenaId)) {
            // The arena check comes after the badge check, so a busy arena with missing badges
            // reports the badges first.
            initiator.method_43496(class_2561.method_43470("Cette arene n'est plus disponible!").method_27694 { it.method_36139(0xFF5555) })
            return null
        }

        // Check all invited players are available
        val allPlayerIds = team1Ids + team2Ids
        // Each player except the initiator must be online and pass canPlayerDuel; the first
        // failure stops creation and no invitation is stored. The initiator is not checked in this
        // loop.
        allPlayerIds.forEach { playerId ->
            if (playerId != initiator.method_5667()) {
                // With server null this lookup yields null, so creation is refused as if the
                // player were offline.
                val player = server?.method_3760()?.method_14602(playerId)
                if (player == null) {
                    initiator.method_43496(class_2561.method_43470("Un joueur n'est plus en ligne!").method_27694 { it.method_36139(0xFF5555) })
                    return null
                }
                if (!canPlayerDuel(player)) {
                    initiator.method_43496(class_2561.method_43470("${player.method_5477().string} n'est pas disponible pour un duel!").method_27694 { it.method_36139(0xFF5555) })
                    return null
                }
            }
        }

        // Create invitation
        val invitation = DuelInvitation(
            mode = mode,
            bestOf = bestOf,
            arenaId = arenaId,
            initiatorId = initiator.method_5667(),
            initiatorName = initiator.method_5477().string,
            team1PlayerIds = team1Ids,
            team1PlayerNames = team1Names,
            team2PlayerIds = team2Ids,
            team2PlayerNames = team2Names,
            timeoutSeconds = config.invitationTimeoutSeconds
        )

        PokemonLeagueMod.LOGGER.info("Creating invitation: id=${invitation.invitationId}, timeout=${config.invitationTimeoutSeconds}s, invited=${invitation.allInvitedPlayerIds}")
        // Storing the invitation before sending messages means a click on the accept button can
        // already find it.
        pendingInvitations[invitation.invitationId] = invitation
        // Each invited player maps to this one invitation; this map is what makes
        // hasPlayerPendingInvite and getPendingInvitation see them.
        invitation.allInvitedPlayerIds.forEach { playerId ->
            playerPendingInvite[playerId] = invitation.invitationId
        }

        // Send invitations to all players
        sendInvitationMessages(invitation)

        // Auto-accept for initiator
        invitation.acceptedPlayers.add(initiator.method_5667())

        PokemonLeagueMod.LOGGER.info("Duel invitation created: ${invitation.invitationId}")
        // The initiator's acceptance is added after the messages go out, so a single invited
        // player accepting completes a 1v1 invitation.
        return invitation
    }

    private fun sendInvitationMessages(invitation: DuelInvitation) {
        // Any mode other than DUEL_1V1 is shown as 2v2.
        val modeText = if (invitation.mode == DuelMode.DUEL_1V1) "1v1" else "2v2"
        // Get arena name from gym config
        val gym = GymManager.getGymConfig().getGym(invitation.arenaId)
        // Falls back to the raw arena id if the gym was removed from the config after creation.
        val arenaName = gym?.gymName ?: invitation.arenaId

        // Invited players who are offline are skipped without a message; they can still accept
        // later through the command.
        invitation.allInvitedPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId) ?: return@forEach

            player.method_43496(class_2561.method_43473())
            player.method_43496(class_2561.method_43470("=== INVITATION DUEL ===")
                .method_27694 { it.method_36139(0xFFAA00).method_10982(true) })
            player.method_43496(class_2561.method_43470("${invitation.initiatorName} vous invite a un duel $modeText ${invitation.bestOf.displayName}!")
                .method_27694 { it.method_36139(0xFFFFFF) })
            player.method_43496(class_2561.method_43470("Arene: $arenaName")
                .method_27694 { it.method_36139(0xAAAAAA) })

            // Only 2v2 invitations list the teams; a 1v1 invitation names just the initiator.
            if (invitation.mode == DuelMode.DUEL_2V2) {
                player.method_43496(class_2561.method_43470("Equipe 1: ${invitation.team1PlayerNames.joinToString(", ")}")
                    .method_27694 { it.method_36139(0x5555FF) })
                player.method_43496(class_2561.method_43470("Equipe 2: ${invitation.team2PlayerNames.joinToString(", ")}")
                    .method_27694 { it.method_36139(0xFF5555) })
            }

            // The button runs /duel accept with the invitation UUID in quotes, so the command
            // receives the exact id stored in pendingInvitations.
            val acceptButton = class_2561.method_43470("[ACCEPTER]")
                .method_27696(
                    class_2583.field_24360.method_36139(0x55FF55)
                        .method_10982(true)
                        .method_10958(class_2558(class_2558.class_2559.field_11750, "/duel accept \"${invitation.invitationId}\""))
                        .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Cliquez pour accepter")))
                )

            val declineButton = class_2561.method_43470("[REFUSER]")
                .method_27696(
                    class_2583.field_24360.method_36139(0xFF5555)
                        .method_10982(true)
                        .method_10958(class_2558(class_2558.class_2559.field_11750, "/duel decline \"${invitation.invitationId}\""))
                        .method_10949(class_2568(class_2568.class_5247.field_24342, class_2561.method_43470("Cliquez pour refuser")))
                )

            // The two buttons are appended to an empty root text with two spaces between them, so
            // they show on one chat line.
            player.method_43496(
                class_2561.method_43470("")
                    .method_10852(acceptButton)
                    .method_10852(class_2561.method_43470("  "))
                    .method_10852(declineButton)
            )

            player.method_43496(class_2561.method_43473())
        }
    }

    fun acceptInvitation(player: class_3222, invitationId: UUID): Boolean {
        PokemonLeagueMod.LOGGER.info("acceptInvitation called: player=${player.method_5477().string}, invitationId=$invitationId")
        // The lookup comes first: a cancelled, expired or already started invitation is no longer
        // in the map, and the player gets "n'existe plus".
        val invitation = pendingInvitations[invitationId]
        if (invitation == null) {
            PokemonLeagueMod.LOGGER.info("Invitation not found in pendingInvitations. Keys: ${pendingInvitations.keys}")
            player.method_43496(class_2561.method_43470("Cette invitation n'existe plus!").method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        PokemonLeagueMod.LOGGER.info("Invitation found: createdAt=${invitation.createdAt}, timeout=${invitation.timeoutSeconds}s, isExpired=${invitation.isExpired}")
        // An expired invitation that the ten-second checker has not reached yet is cancelled here,
        // and every invited player is told.
        if (invitation.isExpired) {
            player.method_43496(class_2561.method_43470("Cette invitation a expire!").method_27694 { it.method_36139(0xFF5555) })
            cancelInvitation(invitationId, "Invitation expiree")
            return false
        }

        val invitedIds = invitation.allInvitedPlayerIds
        PokemonLeagueMod.LOGGER.info("Invited players: $invitedIds, checking if ${player.method_5667()} is in list")
        // Only players in allInvitedPlayerIds may accept; anyone else is refused without changing
        // the invitation.
        if (player.method_5667() !in invitedIds) {
            player.method_43496(class_2561.method_43470("Vous n'etes pas invite a ce duel!").method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        invitation.accept(player.method_5667())
        // The player keeps counting as having a pending invite, as the invitation stays stored
        // until everyone accepts, someone declines, or it expires.

        player.method_43496(class_2561.method_43470("Vous avez accepte l'invitation!").method_27694 { it.method_36139(0x55FF55) })

        // Notify all about acceptance
        val message = class_2561.method_43470("${player.method_5477().string} a accepte l'invitation!").method_27694 { it.method_36139(0x55FF55) }
        // Every team member who is online hears about each acceptance, including the player who
        // just accepted.
        notifyAllInvitationPlayers(invitation, message)

        // Check if all accepted
        if (invitation.allAccepted()) {
            // The last acceptance starts the duel at once, inside this command call.
            startDuelFromInvitation(invitation)
        }

        return true
    }

    fun declineInvitation(player: class_3222, invitationId: UUID): Boolean {
        // An invitation that no longer exists gets a message and false, with nothing cancelled.
        val invitation = pendingInvitations[invitationId] ?: run {
            player.method_43496(class_2561.method_43470("Cette invitation n'existe plus!").method_27694 { it.method_36139(0xFF5555) })
            return false
        }

        player.method_43496(class_2561.method_43470("Vous avez refuse l'invitation.").method_27694 { it.method_36139(0xFFAA00) })
        // One refusal cancels the whole invitation for everyone; the player's reason text is
        // passed on to all team members.
        cancelInvitation(invitationId, "${player.method_5477().string} a refuse l'invitation")

        return true
    }

    fun cancelInvitation(invitationId: UUID, reason: String) {
        // Removal is the guard: a second cancel, or a cancel after the duel has started, finds
        // nothing and sends no message.
        val invitation = pendingInvitations.remove(invitationId) ?: return

        // The per-player mappings are cleared together with the invitation, so these players pass
        // the pending-invite check in canPlayerDuel again.
        invitation.allInvitedPlayerIds.forEach { playerId ->
            playerPendingInvite.remove(playerId)
        }

        val message = class_2561.method_43470("Invitation annulee: $reason").method_27694 { it.method_36139(0xFF5555) }
        notifyAllInvitationPlayers(invitation, message)
    }

    /**
     * Messages go to both team lists, and offline players are skipped through the null-safe
     * lookup.
     */
    private fun notifyAllInvitationPlayers(invitation: DuelInvitation, message: class_2561) {
        (invitation.team1PlayerIds + invitation.team2PlayerIds).forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.method_43496(message)
        }
    }

    /**
     * Both invitation maps are cleared before the rechecks, so if the arena or a player is now
     * busy, the invitation is gone and the players must invite again.
     */
    private fun startDuelFromInvitation(invitation: DuelInvitation) {
        // Remove invitation
        pendingInvitations.remove(invitation.invitationId)
        // After this line no player of the invitation counts as having a pending invite.
        invitation.allInvitedPlayerIds.forEach { playerPendingInvite.remove(it) }

        // Check arena again
        if (!isArenaAvailable(invitation.arenaId)) {
            val message = class_2561.method_43470("L'arene n'est plus disponible!").method_27694 { it.method_36139(0xFF5555) }
            notifyAllInvitationPlayers(invitation, message)
            return
        }

        // Check players again: one may have entered another duel meanwhile
        val busyIndex = (invitation.team1PlayerIds + invitation.team2PlayerIds).indexOfFirst { isPlayerInDuel(it) }
        // Only isPlayerInDuel is checked again here, not gym, league, tournament or ranked status.
        // The combined name list shares its order with the id list, for example team1 [A, B] and
        // team2 [C, D] with C busy gives index 2 and C's name.
        if (busyIndex >= 0) {
            val busyName = (invitation.team1PlayerNames + invitation.team2PlayerNames)[busyIndex]
            val message = class_2561.method_43470("$busyName n'est pas disponible pour un duel!").method_27694 { it.method_36139(0xFF5555) }
            notifyAllInvitationPlayers(invitation, message)
            return
        }

        // Create session
        val session = DuelSession(
            mode = invitation.mode,
            bestOf = invitation.bestOf,
            arenaId = invitation.arenaId
        )

        // Add team 1 players
        invitation.team1PlayerIds.forEachIndexed { index, playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                session.team1.add(
                    DuelPlayer(
                        playerId = playerId.toString(),
                        playerName = invitation.team1PlayerNames[index],
                        originalWorld = player.method_37908().method_27983().method_29177().toString(),
                        originalX = player.method_23317(),
                        originalY = player.method_23318(),
                        originalZ = player.method_23321(),
                        originalYaw = player.method_36454(),
                        originalPitch = player.method_36455(),
                        true
                    )
                )
            }
        }

        // Add team 2 players
        invitation.team2PlayerIds.forEachIndexed { index, playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                session.team2.add(
                    DuelPlayer(
                        playerId = playerId.toString(),
                        playerName = invitation.team2PlayerNames[index],
                        originalWorld = player.method_37908().method_27983().method_29177().toString(),
                        originalX = player.method_23317(),
                        originalY = player.method_23318(),
                        originalZ = player.method_23321(),
                        originalYaw = player.method_36454(),
                        originalPitch = player.method_36455(),
                        true
                    )
                )
            }
        }

        // Register session
        activeSessions[session.sessionId] = session
        // Registration comes before teleporting and the countdown, so the arena and the players
        // count as taken from this point on.
        session.allPlayerIds.forEach { playerToSession[it] = session.sessionId }

        PokemonLeagueMod.LOGGER.info("Duel session started: ${session.sessionId}")

        // Track duel started for each player
        session.allPlayerIds.forEach { playerId ->
            val player = server?.method_3760()?.method_14602(playerId)
            if (player != null) {
                val playerName = player.method_5477().string
                // The duel counts as started for the profile and quest check here, before any
                // battle, so a later cancellation still leaves it counted.
                val totalDuels = PlayerProfileManager.recordDuelStarted(playerId, playerName)

                // Complete duel quests based on duel count
                FTBQuestsIntegration.checkAndCompleteDuelQuests(player, totalDuels)

                PokemonLeagueMod.LOGGER.info("Player ${player.method_5477().string} has started $totalDuels duels total")
            }
        }

        // Teleport players to arena
        teleportPlayersToArena(session)

        // Start countdown
        startCountdown(session)
    }

    /**
     * If the gym is gone from the config, nobody is moved and no inventory is saved, yet the
     * countdown still runs.
     */
    private fun teleportPlayersToArena(session: DuelSession) {
        // Get gym config for arena position
        val gym = GymManager.getGymConfig().getGym(session.arenaId) ?: return

        // Teleport Team 1 to the player spawn
        val team1Spawn = gym.playerSpawnPosition
        // Team 1 goes to the gym's playerSpawnPosition and team 2 to its npcSpawnPosition; offline
        // members are skipped.
        session.team1.forEach { duelPlayer ->
            server?.method_3760()?.method_14602(duelPlayer.getUUID())?.let { player ->
                // Save and clear inventory before teleport
                InventoryManager.saveAndClearInventory(player)
                // The inventory is saved and cleared before the move, and teleportPlayersBack
                // restores it, so the arena is entered with an empty inventory.
                teleportToPosition(player, team1Spawn)
            }
        }

        // Teleport Team 2 to the NPC spawn
        val team2Spawn = gym.npcSpawnPosition
        session.team2.forEach { duelPlayer ->
            server?.method_3760()?.method_14602(duelPlayer.getUUID())?.let { player ->
                // Save and clear inventory before teleport
                InventoryManager.saveAndClearInventory(player)
                teleportToPosition(player, team2Spawn)
            }
        }
    }

    private fun startCountdown(session: DuelSession) {
        // The state is set before the first tick. The same path runs again between matches, so
        // each match gets the full countdown.
        session.state = DuelState.COUNTDOWN
        // With countdownSeconds 3 this sends 3, 2 and 1 one second apart and starts the battle on
        // the call with 0; zero or less starts it at once.
        countdown(session, config.countdownSeconds)
    }

    private fun countdown(session: DuelSession, seconds: Int) {
        // A session ended meanwhile (quit, disconnect, forceend) gets no battle.
        if (!activeSessions.containsKey(session.sessionId)) return
        // Each tick sends its number and schedules the next one a second later, so no tick blocks
        // the server.
        if (seconds > 0) {
            session.allPlayerIds.forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.method_43496(
                    class_2561.method_43470("Combat dans $seconds...")
                        .method_27694 { it.method_36139(0xFFFF55).method_10982(true) }
                )
            }
            afterOnServer(seconds = 1f) {
                countdown(session, seconds - 1)
            }
        } else {
            // Reached only when seconds has fallen to zero or below while the session was still
            // stored.
            startBattle(session)
        }
    }

    private fun startBattle(session: DuelSession) {
        // inBattle is set before the battle is created, because handleBattleResult ignores any
        // result that arrives while it is false.
        session.state = DuelState.IN_BATTLE
        session.inBattle = true

        val modeText = if (session.mode == DuelMode.DUEL_1V1) "1v1" else "2v2"
        session.allPlayerIds.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                player.method_43496(
                    class_2561.method_43470("=== COMBAT $modeText - Match ${session.currentMatch} ===")
                        .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
                )
                player.method_43496(class_2561.method_43470("Les items sont desactives dans les duels!").method_27694 { it.method_36139(0xFF5555) })
            }
        }

        // Start battle based on mode
        val team1Players = session.team1.mapNotNull { server?.method_3760()?.method_14602(it.getUUID()) }
        // Offline players drop out of these lists, so a team can come out smaller than it was at
        // creation.
        val team2Players = session.team2.mapNotNull { server?.method_3760()?.method_14602(it.getUUID()) }

        // A side with no online player cancels the session, which also sends everyone back.
        if (team1Players.isEmpty() || team2Players.isEmpty()) {
            PokemonLeagueMod.LOGGER.error("Not enough players to start duel battle")
            endSession(session.sessionId, cancelled = true)
            return
        }

        try {
            if (session.mode == DuelMode.DUEL_1V1) {
                // In 1v1 only the first online player of each team fights.
                start1v1Battle(session, team1Players[0], team2Players[0])
            } else {
                start2v2Battle(session, team1Players, team2Players)
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to start duel battle", e)
            // Any exception while starting the battle cancels the session instead of leaving
            // players stuck in the arena.
            endSession(session.sessionId, cancelled = true)
        }
    }

    private fun start1v1Battle(session: DuelSession, player1: class_3222, player2: class_3222) {
        val party1 = Cobblemon.storage.getParty(player1)
        val party2 = Cobblemon.storage.getParty(player2)

        // Only non-fainted party members are brought in, so a player whose whole party has fainted
        // cannot start the match.
        val pokemon1 = party1.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
        val pokemon2 = party2.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }

        // Either side with no usable Pokemon cancels the whole session.
        if (pokemon1.isEmpty() || pokemon2.isEmpty()) {
            PokemonLeagueMod.LOGGER.error("Players don't have valid Pokemon for duel")
            endSession(session.sessionId, cancelled = true)
            return
        }

        val actor1 = PlayerBattleActor(player1.method_5667(), pokemon1)
        val actor2 = PlayerBattleActor(player2.method_5667(), pokemon2)

        val side1 = BattleSide(actor1)
        val side2 = BattleSide(actor2)

        // The singles format is a shared object, so its rule set is changed only for the time of
        // the startBattle call below.
        val format = BattleFormat.GEN_9_SINGLES

        // Add Bag Clause rule to battle format
        val originalRuleSet = format.ruleSet
        // Adds the "Bag Clause" rule on top of the format's own rules for this battle.
        format.ruleSet = originalRuleSet + "Bag Clause"

        PokemonLeagueMod.LOGGER.info("Starting 1v1 duel with Bag Clause. RuleSet: ${format.ruleSet}")

        try {
            val battleResult = BattleRegistry.startBattle(format, side1, side2, false)

            // A failed start cancels the session; a successful start stores battleId, which
            // endSession needs to end the battle early.
            battleResult.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start 1v1 duel: ${error.errors.joinToString()}")
                endSession(session.sessionId, cancelled = true)
            }
            battleResult.ifSuccessful { battle ->
                session.battleId = battle.battleId
                PokemonLeagueMod.LOGGER.info("1v1 duel battle started: ${battle.battleId}")
            }
        } finally {
            // Restore the original rule set
            format.ruleSet = originalRuleSet
        }
    }

    private fun start2v2Battle(session: DuelSession, team1Players: List<class_3222>, team2Players: List<class_3222>) {
        // map is inline, so the return inside it leaves start2v2Battle entirely, right after the
        // session is cancelled.
        val team1Actors = team1Players.map { player ->
            val pokemon = Cobblemon.storage.getParty(player).filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
            if (pokemon.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("Player ${player.method_5477().string} has no healthy Pokemon for 2v2 duel")
                endSession(session.sessionId, cancelled = true)
                return
            }
            PlayerBattleActor(player.method_5667(), pokemon)
        }

        val team2Actors = team2Players.map { player ->
            val pokemon = Cobblemon.storage.getParty(player).filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }
            if (pokemon.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("Player ${player.method_5477().string} has no healthy Pokemon for 2v2 duel")
                endSession(session.sessionId, cancelled = true)
                return
            }
            PlayerBattleActor(player.method_5667(), pokemon)
        }

        // Exactly two actors per side are needed; one offline member leaves a side with a single
        // actor and cancels the duel.
        if (team1Actors.size != 2 || team2Actors.size != 2) {
            PokemonLeagueMod.LOGGER.error("Not enough players for 2v2 duel: team1=${team1Actors.size}, team2=${team2Actors.size}")
            endSession(session.sessionId, cancelled = true)
            return
        }

        val side1 = BattleSide(team1Actors[0], team1Actors[1])
        val side2 = BattleSide(team2Actors[0], team2Actors[1])

        // GEN_9_MULTI puts the two actors of each side together on one BattleSide.
        val format = BattleFormat.GEN_9_MULTI

        // Add Bag Clause rule to battle format
        val originalRuleSet = format.ruleSet
        // The same temporary Bag Clause change as in 1v1, undone in the finally block below.
        format.ruleSet = originalRuleSet + "Bag Clause"

        PokemonLeagueMod.LOGGER.info("Starting 2v2 duel with Bag Clause. RuleSet: ${format.ruleSet}")

        try {
            val battleResult = BattleRegistry.startBattle(format, side1, side2, false)

            // A failed start cancels the session; a successful one stores battleId for endSession.
            battleResult.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start 2v2 duel: ${error.errors.joinToString()}")
                endSession(session.sessionId, cancelled = true)
            }
            battleResult.ifSuccessful { battle ->
                session.battleId = battle.battleId
                PokemonLeagueMod.LOGGER.info("2v2 duel battle started: ${battle.battleId}")
            }
        } finally {
            // Restore the original rule set
            format.ruleSet = originalRuleSet
        }
    }

    /**
     * The session is found through the first winner who has one, or else the first loser; a result
     * with no known player is ignored.
     */
    fun handleBattleResult(winnerIds: List<UUID>, loserIds: List<UUID>) {
        // Find session by player
        val sessionId = winnerIds.firstNotNullOfOrNull { playerToSession[it] }
            ?: loserIds.firstNotNullOfOrNull { playerToSession[it] }
            ?: return

        val session = activeSessions[sessionId] ?: return
        // The inBattle guard makes a second result for the same match, or one arriving after the
        // session has ended, change nothing.
        if (!session.inBattle) return

        // Cleared before scoring, so only the first report of a match counts.
        session.inBattle = false

        // Determine winning team
        val winningTeam = if (winnerIds.any { session.isInTeam1(it) }) 1 else 2

        // Update wins
        if (winningTeam == 1) {
            // The winning team is 1 if any winner belongs to team 1, else 2; an empty winner list
            // therefore credits team 2.
            session.team1Wins++
        } else {
            session.team2Wins++
        }

        // Recall all Pokemon
        session.allPlayerIds.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                recallAllPokemon(player)
            }
        }

        // Announce match result
        val winningTeamName = if (winningTeam == 1) "Equipe 1 (Bleu)" else "Equipe 2 (Rouge)"
        // Every online player sees the match result, in the winning team's colour, followed by the
        // score string.
        session.allPlayerIds.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                player.method_43496(
                    class_2561.method_43470("$winningTeamName remporte le match ${session.currentMatch}!")
                        .method_27694 { it.method_36139(if (winningTeam == 1) 0x5555FF else 0xFF5555).method_10982(true) }
                )
                player.method_43496(class_2561.method_43470("Score: ${session.getScoreString()}").method_27694 { it.method_36139(0xFFFF55) })
            }
        }

        // Check if series is over
        if (session.isSeriesOver()) {
            // Once the series is over the finished path takes over; otherwise the session goes to
            // BETWEEN_MATCHES with the match counter raised.
            handleSeriesEnd(session)
        } else {
            // Prepare next match
            session.currentMatch++
            session.state = DuelState.BETWEEN_MATCHES

            // The message promises five seconds, matching the delay below; the usual countdown
            // follows after that.
            session.allPlayerIds.forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.method_43496(
                    class_2561.method_43470("Prochain match dans 5 secondes...")
                        .method_27694 { it.method_36139(0xAAAAAA) }
                )
            }

            // Heal Pokemon
            session.allPlayerIds.forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.let { player ->
                    Cobblemon.storage.getParty(player).heal()
                }
            }

            // Start next match after 5 seconds
            afterOnServer(seconds = 5f) {
                // Skips the next match if a quit, disconnect or forced end removed the session
                // during the pause.
                if (activeSessions.containsKey(session.sessionId)) {
                    // Reuses the same countdown path as the first match, setting the state back to
                    // COUNTDOWN.
                    startCountdown(session)
                }
            }
        }
    }

    private fun handleSeriesEnd(session: DuelSession) {
        // FINISHED makes playerQuit send players back early without recording a loss.
        session.state = DuelState.FINISHED

        // !! throws if getWinningTeam returns null, so this method must only run after
        // isSeriesOver returned true.
        val winningTeam = session.getWinningTeam()!!
        val winningPlayers = if (winningTeam == 1) session.team1 else session.team2
        // In 2v2 the whole winning team gets a win and the whole losing team gets a loss, with the
        // session mode attached.
        val losingPlayers = if (winningTeam == 1) session.team2 else session.team1

        // Record stats for winners
        winningPlayers.forEach { duelPlayer ->
            PlayerProfileManager.recordDuelWin(duelPlayer.getUUID(), duelPlayer.playerName, session.mode)
        }

        // Record stats for losers
        losingPlayers.forEach { duelPlayer ->
            PlayerProfileManager.recordDuelLoss(duelPlayer.getUUID(), duelPlayer.playerName, session.mode)
        }

        // Heal all Pokemon
        session.allPlayerIds.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                Cobblemon.storage.getParty(player).heal()
            }
        }

        // Announce winners
        val winnerNames = winningPlayers.joinToString(", ") { it.playerName }
        // Players are healed and announced to before the delay, so the final score is shown while
        // they are still in the arena.
        session.allPlayerIds.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.let { player ->
                player.method_43496(class_2561.method_43473())
                player.method_43496(class_2561.method_43470("=== FIN DU DUEL ===")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) })
                player.method_43496(class_2561.method_43470("Vainqueur(s): $winnerNames")
                    .method_27694 { it.method_36139(0x55FF55) })
                player.method_43496(class_2561.method_43470("Score final: ${session.getScoreString()}")
                    .method_27694 { it.method_36139(0xFFFF55) })
                player.method_43496(class_2561.method_43473())
            }
        }

        // Teleport back and end session after 5 seconds
        afterOnServer(seconds = 5f) {
            // A quit, disconnect or forceend in the meantime has already sent everyone back.
            if (activeSessions.containsKey(session.sessionId)) {
                // Players are sent back first, then the session ends with cancelled false, so
                // endSession does not teleport them a second time.
                teleportPlayersBack(session)
                endSession(session.sessionId, cancelled = false)
            }
        }
    }

    /**
     * Sends every recorded player back to the world and position saved when the session was built,
     * then restores their saved inventory.
     */
    private fun teleportPlayersBack(session: DuelSession) {
        PokemonLeagueMod.LOGGER.info("teleportPlayersBack called for session ${session.sessionId}")
        PokemonLeagueMod.LOGGER.info("Players to teleport: ${session.getAllPlayers().map { it.playerName }}")

        // Works from the DuelPlayer records rather than online lookups, so a player who has gone
        // offline is only logged and skipped.
        session.getAllPlayers().forEach { duelPlayer ->
            PokemonLeagueMod.LOGGER.info("Attempting to teleport ${duelPlayer.playerName} to world=${duelPlayer.originalWorld}, x=${duelPlayer.originalX}, y=${duelPlayer.originalY}, z=${duelPlayer.originalZ}")

            val player = server?.method_3760()?.method_14602(duelPlayer.getUUID())
            if (player == null) {
                PokemonLeagueMod.LOGGER.warn("Player ${duelPlayer.playerName} (${duelPlayer.playerId}) not found on server!")
                return@forEach
            }

            // The saved world id is parsed back from its string form and compared against the
            // server's world keys.
            val worldKey = class_2960.method_12829(duelPlayer.originalWorld)
            // Takes the world whose key from method_29435 matches the saved id; if none matches,
            // or server is null, the player's own method_51469 level is used.
            val level = server?.method_29435()?.find { it.method_29177() == worldKey }?.let { server?.method_3847(it) }
                ?: player.method_51469()

            PokemonLeagueMod.LOGGER.info("Teleporting ${duelPlayer.playerName} to level=${level.method_27983().method_29177()}")

            // Restores the saved coordinates together with yaw and pitch.
            player.method_14251(
                level,
                duelPlayer.originalX,
                duelPlayer.originalY,
                duelPlayer.originalZ,
                duelPlayer.originalYaw,
                duelPlayer.originalPitch
            )

            // Restore saved inventory
            InventoryManager.restoreInventory(player)

            PokemonLeagueMod.LOGGER.info("Teleport complete for ${duelPlayer.playerName}")
        }
    }

    /**
     * Ends a session once: removing it from activeSessions comes first, so a repeated call returns
     * right away.
     */
    fun endSession(sessionId: UUID, cancelled: Boolean) {
        // Because the session is already gone from both maps, any result reported for its battle
        // afterwards finds no session and is ignored by handleBattleResult.
        val session = activeSessions.remove(sessionId) ?: return

        // Remove player mappings
        session.allPlayerIds.forEach { playerToSession.remove(it) }

        // End the battle if it still runs (quit, disconnect, forceend); its players may use held
        // items again.
        session.battleId?.let { BattleRegistry.getBattle(it) }?.end()
        // A battleId exists only after a successful start, so a session cancelled during the
        // countdown has no battle to end.
        session.allPlayerIds.forEach { RankedItemBlocker.removePlayer(it) }

        // Notify spectators
        DuelSpectatorManager.endAllSpectators(sessionId)

        // Only cancelled sessions are teleported back here; callers passing false have already
        // called teleportPlayersBack.
        if (cancelled) {
            teleportPlayersBack(session)
            // The cancellation message reaches only players who are still online.
            session.allPlayerIds.forEach { playerId ->
                server?.method_3760()?.method_14602(playerId)?.method_43496(
                    class_2561.method_43470("Le duel a ete annule.").method_27694 { it.method_36139(0xFF5555) }
                )
            }
        }

        PokemonLeagueMod.LOGGER.info("Duel session ended: $sessionId (cancelled: $cancelled)")
    }

    /**
     * The quitting player's team loses the whole series at once, whatever the score was.
     */
    fun playerQuit(player: class_3222) {
        val session = getPlayerSession(player.method_5667()) ?: return
        // The session has to be mapped to this player and the player has to be in one of its
        // teams; otherwise nothing happens.
        val quittingTeam = session.getPlayerTeam(player.method_5667()) ?: return
        // After "FIN DU DUEL" the result is recorded: leaving only sends everyone back early.
        if (session.state == DuelState.FINISHED) {
            // After the series has ended the stats are already recorded, so quitting only shortens
            // the five-second wait.
            teleportPlayersBack(session)
            endSession(session.sessionId, cancelled = false)
            return
        }

        // Notify all
        session.allPlayerIds.forEach { playerId ->
            server?.method_3760()?.method_14602(playerId)?.method_43496(
                class_2561.method_43470("${player.method_5477().string} a abandonne le duel!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
        }

        // Quitting team loses
        val winningPlayers = if (quittingTeam == 1) session.team2 else session.team1
        // In 2v2 one member quitting gives a loss to both teammates.
        val losingPlayers = if (quittingTeam == 1) session.team1 else session.team2

        // Record stats
        winningPlayers.forEach { duelPlayer ->
            PlayerProfileManager.recordDuelWin(duelPlayer.getUUID(), duelPlayer.playerName, session.mode)
        }
        // Stats are recorded before the teleport and the end, so the result counts even if the
        // teleport fails for someone.
        losingPlayers.forEach { duelPlayer ->
            PlayerProfileManager.recordDuelLoss(duelPlayer.getUUID(), duelPlayer.playerName, session.mode)
        }

        teleportPlayersBack(session)
        // cancelled is false because the teleport has just happened, and the quit is a result
        // rather than a cancellation.
        endSession(session.sessionId, cancelled = false)
    }

    /**
     * The inventory is restored first if one was saved, so a player who leaves mid-duel gets their
     * items back.
     */
    fun handlePlayerDisconnect(player: class_3222) {
        // Restore inventory if player has saved one
        if (InventoryManager.hasSavedInventory(player.method_5667())) {
            // playerQuit below calls teleportPlayersBack, which restores inventories again for
            // every player it finds online.
            InventoryManager.restoreInventory(player)
        }

        // Cancel pending invitation
        playerPendingInvite.remove(player.method_5667())?.let { inviteId ->
            cancelInvitation(inviteId, "${player.method_5477().string} s'est deconnecte")
        }
        // Then every invitation this player started is cancelled; one already cancelled through
        // the line above has left the map and is not cancelled twice.
        pendingInvitations.values.filter { it.initiatorId == player.method_5667() }.forEach {
            cancelInvitation(it.invitationId, "${player.method_5477().string} s'est deconnecte")
        }

        // Handle duel quit
        if (getPlayerSession(player.method_5667()) != null) {
            // A disconnect in an active session counts as a quit, so the disconnected player's
            // team loses.
            playerQuit(player)
        }
    }

    /**
     * Moves a player to a configured arena position, falling back to the player's own method_51469
     * level when no world key matches position.world.
     */
    private fun teleportToPosition(player: class_3222, position: Position) {
        val worldKey = class_2960.method_12829(position.world)
        val level = server?.method_29435()?.find { it.method_29177() == worldKey }?.let { server?.method_3847(it) }
            ?: player.method_51469()

        player.method_14251(level, position.x, position.y, position.z, position.yaw, position.pitch)
    }

    private fun recallAllPokemon(player: class_3222) {
        try {
            // A Pokemon sent out as an entity is recalled with its animation; one with no entity
            // is recalled directly.
            Cobblemon.storage.getParty(player).forEach { pokemon ->
                // Recall with animation when the Pokemon is sent out, otherwise recall directly
                pokemon.entity?.recallWithAnimation() ?: pokemon.recall()
            }
        } catch (e: Exception) {
            // One failing recall stops the rest of that player's party, but the other players'
            // parties are still recalled.
            PokemonLeagueMod.LOGGER.error("Failed to recall Pokemon", e)
        }
    }

    /**
     * Finds only invitations the player is invited to; an invitation this player started is not
     * found unless the player is also in its invited list.
     */
    fun getPendingInvitation(playerId: UUID): DuelInvitation? {
        val inviteId = playerPendingInvite[playerId] ?: return null
        return pendingInvitations[inviteId]
    }

    /**
     * Returns the live values view of the concurrent map, so it reflects sessions added or ended
     * after the call.
     */
    fun getActiveSessions(): Collection<DuelSession> = activeSessions.values
}
