package com.evtator.pokemonleague.gym

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.npc.NPCClasses
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.scheduling.afterOnServer
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.ErroredBattleStart
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.cobblemon.mod.common.util.cobblemonResource
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.battle.ChampionBattleActor
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.economy.EconomyManager
import com.evtator.pokemonleague.integration.FTBQuestsIntegration
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.rewards.RewardDispenser

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.class_1297
import net.minecraft.class_2398
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3417
import net.minecraft.class_3419
import net.minecraft.server.MinecraftServer

/**
 * Tracks gym challenges under two rules: at most one session per gym, and at most one gym per
 * player. activeSessions and playerToGym must always change together (see clearSession), and
 * trainerNPCs stores each spawned NPC with its gym id so it can be removed per gym.
 */
object GymManager {
    private lateinit var gymConfig: GymConfig
    private var server: MinecraftServer? = null

    // Map: gymId -> active session (supports multiple gyms at once)
    private val activeSessions = ConcurrentHashMap<String, GymSession>()

    // Map: player UUID -> gym ID (for quick lookup)
    private val playerToGym = ConcurrentHashMap<UUID, String>()

    // Trainer NPCs spawned for battles
    private val trainerNPCs = ConcurrentHashMap<UUID, Pair<NPCEntity, String>>() // npcUUID -> (NPC, gymId)

    /**
     * Must run before any other call. gymConfig is lateinit, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    fun initialize(server: MinecraftServer) {
        this.server = server
        this.gymConfig = GymConfig.load()
        PokemonLeagueMod.LOGGER.info("GymManager initialized with ${gymConfig.gyms.size} gyms")
    }

    /**
     * Each session is ended through handlePlayerDisconnect, which removes entries from
     * activeSessions. That is why the loop runs over a toList() copy. Sessions whose player is not
     * found online are skipped by this loop.
     */
    fun shutdown() {
        // End all active sessions
        activeSessions.values.toList().forEach { session ->
            val player = server?.method_3760()?.method_14602(session.playerId)
            if (player != null) {
                handlePlayerDisconnect(player)
            }
        }

        // Remove all NPCs
        trainerNPCs.values.forEach { (npc, _) ->
            npc.method_5650(class_1297.class_5529.field_26999)
        }
        trainerNPCs.clear()

        // Cleared last, because the player lookup above and the NPC cleanup still run while the
        // server reference is set.
        server = null
        PokemonLeagueMod.LOGGER.info("GymManager shutdown complete")
    }

    fun getGymConfig(): GymConfig = gymConfig

    /**
     * Running sessions keep the GymData they were created with. Reloaded values only apply to
     * challenges started afterwards.
     */
    fun reloadConfig() {
        gymConfig = GymConfig.load()
        PokemonLeagueMod.LOGGER.info("GymConfig reloaded")
    }

    /**
     * Check if a player is in any gym challenge
     */
    fun isPlayerActive(playerId: UUID): Boolean = playerToGym.containsKey(playerId)

    /**
     * Get the active session for a player
     */
    fun getPlayerSession(playerId: UUID): GymSession? {
        val gymId = playerToGym[playerId] ?: return null
        return activeSessions[gymId]
    }

    /**
     * Always returns null; sessions are tracked per gym (see getActiveSessionForGym)
     */
    fun getActiveSession(): GymSession? = null

    /**
     * Get session for a specific gym
     */
    fun getActiveSessionForGym(gymId: String): GymSession? = activeSessions[gymId]

    /**
     * Check if a specific gym is occupied
     */
    fun isGymOccupied(gymId: String): Boolean = activeSessions.containsKey(gymId)

    /**
     * Get all active sessions
     */
    fun getAllActiveSessions(): Map<String, GymSession> = activeSessions.toMap()

    /**
     * Check if any gym is occupied
     */
    fun isOccupied(): Boolean = activeSessions.isNotEmpty()

    /**
     * With several gyms active, this returns whichever key the ConcurrentHashMap yields first. No
     * particular order is guaranteed.
     */
    fun getCurrentGymId(): String? = activeSessions.keys.firstOrNull()

    /**
     * Start a gym challenge for a player
     */
    fun startGymChallenge(player: class_3222, gymId: String): Boolean {
        val gymData = gymConfig.getGym(gymId)

        // Validation checks
        if (gymData == null) {
            player.method_43496(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return false
        }

        // Check if this specific gym is occupied
        val existingSession = activeSessions[gymId]
        if (existingSession != null) {
            player.method_43496(
                class_2561.method_43470("L'arene ${gymData.gymName} est deja occupee par ${existingSession.playerName}!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if already in a gym (any gym)
        if (isPlayerActive(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous etes deja dans une arene!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if already in the league
        if (LeagueManager.isPlayerActive(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous etes deja dans la Ligue Pokemon!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if the arena already has an active duel or ranked match
        if (DuelManager.isArenaOccupiedByDuel(gymId) || com.evtator.pokemonleague.ranked.RankedManager.isArenaOccupiedByRanked(gymId)) {
            player.method_43496(
                class_2561.method_43470("Cette arene est occupee par un duel!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if player can challenge this gym (must have previous badges)
        if (!PlayerProfileManager.canChallengeGym(player.method_5667(), gymData.gymNumber)) {
            // Only gyms 2 to 5 name a specific badge. Gym 1 and any other number fall back to the
            // generic text.
            val requiredBadgeName = when (gymData.gymNumber) {
                2 -> "Badge Roche"
                3 -> "Badge Cascade"
                4 -> "Badge Foudre"
                5 -> "Badge Prisme"
                else -> "Badge precedent"
            }
            player.method_43496(
                class_2561.method_43470("Vous devez d'abord obtenir le $requiredBadgeName!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check if already has the badge for this gym (show warning but allow re-challenge)
        val profile = PlayerProfileManager.getOrCreateProfile(player.method_5667(), player.method_5477().string)
        // A re-challenge is allowed. This value only drives the reminder message shown after
        // entry.
        val hasBadge = profile.badges.getBadgeById(gymData.badgeId)?.obtained ?: false

        // Check player has usable Pokemon
        val party = Cobblemon.storage.getParty(player)
        if (party.none { it.currentHealth > 0 }) {
            player.method_43496(
                class_2561.method_43470("Vous n'avez pas de Pokemon en etat de combattre!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Check player has enough money for entry fee
        val entryFee = gymData.entryFee
        // The fee is withdrawn only after every other check has passed, so a rejected challenge is
        // never charged. No return after this point refunds it, so any new check must go above.
        if (!EconomyBridge.withdraw(player, entryFee.toLong())) {
            player.method_43496(
                class_2561.method_43470("Vous n'avez pas assez de Pokedollars! (${EconomyBridge.formatBalance(entryFee.toLong())} requis)")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return false
        }

        // Record credits spent
        PlayerProfileManager.recordCreditsSpent(player.method_5667(), player.method_5477().string, entryFee)

        // Create the gym session for this specific gym
        val session = GymSession(player.method_5667(), player.method_5477().string, gymId, gymData)
        // Both maps are filled before startPhase, which finds the session through playerToGym.
        activeSessions[gymId] = session
        playerToGym[player.method_5667()] = gymId

        // Record gym attempt
        PlayerProfileManager.recordGymAttempt(player.method_5667(), player.method_5477().string, gymId)

        GymHUD.updateHUD(gymId)

        // Notify player
        player.method_43496(
            class_2561.method_43470("Vous entrez dans l'${gymData.gymName}!")
                .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
        )

        if (hasBadge) {
            player.method_43496(
                class_2561.method_43470("(Vous possedez deja le ${gymData.badgeName})")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
        }

        // Broadcast to server
        val broadcastMsg = class_2561.method_43470("[Arene] ")
            .method_27694 { it.method_36139(0xFFAA00) }
            .method_10852(class_2561.method_43470("${player.method_5477().string} defie l'${gymData.gymName}!")
                .method_27694 { it.method_36139(0xFFFFFF) })
        broadcastMessage(broadcastMsg)

        // Start phase 1 (Dresseur 1)
        startPhase(player, 1)

        return true
    }

    /**
     * Start a specific phase of the gym challenge
     */
    fun startPhase(player: class_3222, phase: Int) {
        // Fetch fresh session from Map
        val session = getPlayerSession(player.method_5667()) ?: return
        if (session.playerId != player.method_5667()) return

        session.currentPhase = phase

        // If no trainer exists for this phase, nothing is scheduled. The session stays open with
        // currentPhase already updated.
        val trainerData = session.getCurrentTrainer() ?: return

        // Ensure player is at player spawn position
        teleportToPosition(player, session.gymData.playerSpawnPosition)

        // Announce phase
        val phaseType = if (phase <= 3) "Dresseur" else "Champion"
        player.method_43496(
            class_2561.method_43470("=== ${phaseType} ${if (phase <= 3) phase else ""}: ${trainerData.name} ===")
                .method_27694 { it.method_36139(0xFFAA00).method_10982(true) }
        )

        // Heal player before champion fight
        if (phase == 4 && !session.healedBeforeChampion) {
            val party = Cobblemon.storage.getParty(player)
            party.heal()
            session.healedBeforeChampion = true
            player.method_43496(
                class_2561.method_43470("Votre equipe a ete soignee avant le combat du Champion!")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
        }

        // Update HUD with new phase
        GymHUD.updateHUD(session.gymId)

        // Delay before spawning trainer, safely via Scheduler
        val gymId = session.gymId
        // The session may be cleared, or taken by another player, during the 2-second delay. So
        // the check uses the captured gymId and compares player UUIDs instead of reusing the
        // session object.
        afterOnServer(seconds = 2.0f) {
            // Verify session is still valid (use captured gymId)
            val currentSession = activeSessions[gymId]
            if (currentSession?.playerId == player.method_5667()) {
                createTrainerAndStartBattle(player, trainerData)
            }
        }
    }

    /**
     * Create the trainer NPC and start the battle
     */
    private fun createTrainerAndStartBattle(player: class_3222, trainerData: TrainerData) {
        // Fetch fresh session from Map
        val session = getPlayerSession(player.method_5667()) ?: return
        // Set before anything can fail. Every early exit below resets it, despawns the NPC and
        // drops it from trainerNPCs, but the session itself stays open.
        session.isInBattle = true

        val world = player.method_51469()

        // Get NPC spawn position from config
        val npcPos = session.gymData.npcSpawnPosition

        // Create NPCEntity
        val npc = NPCEntity(world)

        // Set NPC class (appearance/skin)
        val npcClassId = class_2960.method_12829(trainerData.npcSkin) ?: cobblemonResource("standard")
        val npcClass = NPCClasses.getByIdentifier(npcClassId)

        if (npcClass != null) {
            npc.npc = npcClass
        } else {
            val fallbackClass = NPCClasses.getByIdentifier(cobblemonResource("standard"))
            if (fallbackClass != null) {
                npc.npc = fallbackClass
            }
        }

        // Position the NPC
        npc.method_5808(npcPos.x, npcPos.y, npcPos.z, npcPos.yaw, npcPos.pitch)

        // Set custom name and keep it visible
        npc.method_5665(class_2561.method_43470("${trainerData.title} ${trainerData.name}"))
        npc.method_5880(true)

        // Keep NPC visible, with gravity, invulnerable, unmovable, without AI and persistent
        npc.method_5648(false)
        npc.method_5875(false)
        npc.setInvulnerable(true)
        npc.setMovable(false) // Prevent pushing
        npc.method_5977(true)
        npc.method_5971()

        // Create party
        val npcParty = NPCPartyStore(npc)
        // The spec's list index becomes its party slot. A spec that fails to parse is logged and
        // leaves its slot empty, and the remaining specs are still created.
        trainerData.pokemon.forEachIndexed { index, pokemonSpec ->
            try {
                val properties = PokemonProperties.parse(pokemonSpec)
                val pokemon = properties.create()
                npcParty[index] = pokemon
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to create pokemon: $pokemonSpec", e)
            }
        }
        npc.party = npcParty

        // Spawn the NPC
        world.method_8649(npc)
        // Registered right after spawning, so cleanupTrainerNPCsForGym can find it from any later
        // path, including the failure branches below.
        trainerNPCs[npc.method_5667()] = Pair(npc, session.gymId)
        session.currentTrainerNpcId = npc.method_5667()

        PokemonLeagueMod.LOGGER.info("Trainer NPC spawned: ${trainerData.name} with ${npcParty.count()} pokemon")

        // Start battle
        try {
            val playerParty = Cobblemon.storage.getParty(player)
            // Only non-fainted Pokemon enter the battle. This may be fewer than passed the
            // currentHealth check at challenge start.
            val playerPokemonList = playerParty.filter { !it.isFainted() }.map { BattlePokemon.playerOwned(it) }

            if (playerPokemonList.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("Player has no usable pokemon!")
                session.isInBattle = false
                npc.method_5650(class_1297.class_5529.field_26999)
                trainerNPCs.remove(npc.method_5667())
                return
            }

            val playerActor = PlayerBattleActor(player.method_5667(), playerPokemonList)

            // Empty slots left by failed specs are dropped here. If every spec failed, the
            // empty-list branch below aborts the battle.
            val npcPokemonList = npcParty.mapNotNull { it }
                .filter { !it.isFainted() }
                .map { BattlePokemon.safeCopyOf(it) }

            if (npcPokemonList.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("NPC has no usable pokemon!")
                session.isInBattle = false
                npc.method_5650(class_1297.class_5529.field_26999)
                trainerNPCs.remove(npc.method_5667())
                return
            }

            val npcActor = ChampionBattleActor(
                championName = trainerData.name,
                championEntity = npc,
                uuid = npc.method_5667(),
                pokemonList = npcPokemonList,
                skill = trainerData.skill
            )

            val side1 = BattleSide(playerActor)
            val side2 = BattleSide(npcActor)

            val battleFormat = BattleFormat.GEN_9_SINGLES

            val result = BattleRegistry.startBattle(battleFormat, side1, side2, true)

            // The error path does the same cleanup as the exception path. The player stays in the
            // session at the current phase, with no trainer present.
            result.ifErrored { error: ErroredBattleStart ->
                PokemonLeagueMod.LOGGER.error("Failed to start gym battle: ${error.errors.joinToString()}")
                session.isInBattle = false
                npc.method_5650(class_1297.class_5529.field_26999)
                trainerNPCs.remove(npc.method_5667())
            }

            result.ifSuccessful { _: PokemonBattle ->
                PokemonLeagueMod.LOGGER.info("Gym battle started against ${trainerData.name}")
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Exception starting gym battle", e)
            session.isInBattle = false
            npc.method_5650(class_1297.class_5529.field_26999)
            trainerNPCs.remove(npc.method_5667())
        }
    }

    /**
     * Handle player victory in a battle
     */
    fun handleVictory(player: class_3222) {
        // Fetch fresh session from Map
        val session = getPlayerSession(player.method_5667()) ?: return
        if (session.playerId != player.method_5667()) return

        session.isInBattle = false
        val phase = session.currentPhase
        val gymId = session.gymId

        // Remove the defeated trainer NPC (all NPCs for this gym)
        cleanupTrainerNPCsForGym(gymId)

        // Recall all of the player's Pokemon
        recallAllPokemon(player)

        // For phases 1 to 3, the next phase starts after 3 seconds, but only if the session still
        // belongs to this player. Reaching phase 4 leads to the champion-victory path instead.
        if (phase < 4) {
            // More trainers to face
            player.method_43496(
                class_2561.method_43470("Dresseur $phase vaincu!")
                    .method_27694 { it.method_36139(0x55FF55) }
            )

            if (phase == 3) {
                player.method_43496(
                    class_2561.method_43470("Preparez-vous a affronter le Champion!")
                        .method_27694 { it.method_36139(0xFFAA00).method_10982(true) }
                )
            }

            // Start next phase after a short delay, safely via Scheduler
            afterOnServer(seconds = 3.0f) {
                // Verify session is still valid (use captured gymId)
                val currentSession = activeSessions[gymId]
                if (currentSession?.playerId == player.method_5667()) {
                    startPhase(player, phase + 1)
                }
            }
        } else {
            // Victory against the Champion!
            handleChampionVictory(player)
        }
    }

    /**
     * Handle victory against the Champion (final phase)
     * Teleports the player to the lobby before clearing the session
     */
    private fun handleChampionVictory(player: class_3222) {
        // Fetch fresh session from Map for final processing
        val session = getPlayerSession(player.method_5667()) ?: return
        val gymData = session.gymData
        val gymId = session.gymId
        val lobbyPos = gymData.lobbyPosition

        // Record the gym success
        val completionTime = session.getElapsedTimeMs()
        // The success and the currency reward are recorded on every win, including re-challenges.
        // The quest, the new-badge message and the bonus depend on awardBadge reporting a new
        // badge.
        PlayerProfileManager.recordGymSuccess(player.method_5667(), player.method_5477().string, gymData.gymId, completionTime)

        // Award the badge
        val isNewBadge = PlayerProfileManager.awardBadge(player.method_5667(), player.method_5477().string, gymData.badgeId)

        // Complete FTB Quest for badge
        if (isNewBadge) {
            FTBQuestsIntegration.completeBadgeQuest(player, gymData.badgeId)
        }

        // Give currency reward
        val rewardAmount = EconomyManager.giveGymVictoryReward(player, gymData.gymNumber)
        PlayerProfileManager.recordCreditsEarned(player.method_5667(), player.method_5477().string, rewardAmount)

        // Give the all-badges bonus once the player can access the league
        if (isNewBadge && PlayerProfileManager.canAccessLeague(player.method_5667())) {
            val bonus = EconomyManager.giveAllBadgesBonus(player)
            PlayerProfileManager.recordCreditsEarned(player.method_5667(), player.method_5477().string, bonus)
        }

        // Give custom item rewards
        val itemRewards = gymData.rewards.items.map { it ->
            com.evtator.pokemonleague.config.ItemReward(it.item, it.count)
        }
        RewardDispenser.giveItems(player, itemRewards)

        // Victory messages to player
        player.method_43496(
            class_2561.method_43470("=== VICTOIRE! ===")
                .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        )

        player.method_43496(
            class_2561.method_43470("Vous avez vaincu ${gymData.championName}!")
                .method_27694 { it.method_36139(0x55FF55) }
        )

        if (isNewBadge) {
            player.method_43496(
                class_2561.method_43470("Vous avez obtenu le ${gymData.badgeName}!")
                    .method_27694 { it.method_36139(0x55FFFF).method_10982(true) }
            )
        }

        player.method_43496(
            class_2561.method_43470("Temps: ${session.getFormattedElapsedTime()}")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )

        // Broadcast to server
        val broadcastMsg = class_2561.method_43470("[Arene] ")
            .method_27694 { it.method_36139(0xFFAA00) }
            .method_10852(class_2561.method_43470("${player.method_5477().string} a vaincu ${gymData.championName} et obtenu le ${gymData.badgeName}!")
                .method_27694 { it.method_36139(0x55FF55) })
        broadcastMessage(broadcastMsg)

        GymHUD.updateHUD(gymData.gymId)

        // Fireworks celebration
        spawnFireworks(player)

        // Play victory sound
        val world = player.method_37908()
        world.method_8396(null, player.method_24515(), class_3417.field_15195, class_3419.field_15248, 1.0f, 1.0f)

        // Schedule teleport, then clear session
        // This ensures player sees victory message before teleportation
        afterOnServer(seconds = 5.0f) {
            // Skipped if a quit or disconnect already ended this session (another may hold the gym)
            if (activeSessions[gymId] === session) {
                // 1. Teleport player
                teleportToPosition(player, lobbyPos)
                // 2. Clear session LAST (using captured gymId)
                clearSession(gymId, player.method_5667())
            }
        }
    }

    /**
     * Handle player defeat
     */
    fun handleDefeat(player: class_3222) {
        // Fetch fresh session from Map
        val session = getPlayerSession(player.method_5667()) ?: return
        if (session.playerId != player.method_5667()) return

        session.isInBattle = false
        val phase = session.currentPhase
        val gymId = session.gymId
        // The lobby position and gymId are read before clearSession removes the session.
        val lobbyPos = session.gymData.lobbyPosition

        PlayerProfileManager.recordGymFailure(player.method_5667(), player.method_5477().string, session.gymId, phase)
        GymHUD.updateHUD(session.gymId)

        // Remove the trainer NPC
        cleanupTrainerNPCsForGym(gymId)

        // Phases 1 to 3 name the trainer number, and phase 4 names the champion.
        val defeatedBy = if (phase <= 3) "le Dresseur $phase" else "le Champion ${session.gymData.championName}"

        player.method_43496(
            class_2561.method_43470("Defaite contre $defeatedBy!")
                .method_27694 { it.method_36139(0xFF5555) }
        )

        player.method_43496(
            class_2561.method_43470("Vous avez atteint la phase $phase/4")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )

        // Teleport back immediately to entrance (using captured data)
        teleportToPosition(player, lobbyPos)

        // Clear session (using captured gymId)
        clearSession(gymId, player.method_5667())
    }

    /**
     * Player manually quits the gym challenge
     */
    fun quitSession(player: class_3222) {
        // Fetch fresh session from Map
        val session = getPlayerSession(player.method_5667()) ?: return
        if (session.playerId != player.method_5667()) return

        val gymId = session.gymId
        val lobbyPos = session.gymData.lobbyPosition

        PlayerProfileManager.recordGymFailure(player.method_5667(), player.method_5477().string, session.gymId, session.currentPhase)
        GymHUD.updateHUD(session.gymId)

        // End the battle if active
        endPlayerBattle(player)

        // Remove the trainer NPC
        cleanupTrainerNPCsForGym(gymId)

        player.method_43496(
            class_2561.method_43470("Vous avez abandonne le defi de l'arene.")
                .method_27694 { it.method_36139(0xFFAA00) }
        )

        // Teleport back immediately (using captured data)
        teleportToPosition(player, lobbyPos)

        // Clear session (using captured gymId)
        clearSession(gymId, player.method_5667())
    }

    /**
     * Handle player disconnect
     */
    fun handlePlayerDisconnect(player: class_3222) {
        // Fetch fresh session from Map
        val session = getPlayerSession(player.method_5667()) ?: return
        if (session.playerId != player.method_5667()) return

        val gymId = session.gymId

        PokemonLeagueMod.LOGGER.info("Player ${player.method_5477().string} disconnected during gym challenge")

        // End the battle if active
        endPlayerBattle(player)

        // Remove the trainer NPC
        cleanupTrainerNPCsForGym(gymId)

        // Clear session (using captured gymId)
        clearSession(gymId, player.method_5667())
    }

    // ============ Private Helpers ============

    /**
     * Clear a single session from both Maps
     */
    private fun clearSession(gymId: String, playerId: UUID) {
        // The HUD is updated after both removals, so it sees the gym as free.
        activeSessions.remove(gymId)
        playerToGym.remove(playerId)
        GymHUD.updateHUD(gymId)
    }

    /**
     * Remove all trainer NPCs for a specific gym
     */
    private fun cleanupTrainerNPCsForGym(gymId: String) {
        // Matching entries are collected into a list first, so the map can be modified inside the
        // loop. An entry is removed from the map even if despawning its NPC throws.
        val npcsToRemove = trainerNPCs.entries.filter { it.value.second == gymId }
        npcsToRemove.forEach { entry ->
            val (npcId, npcPair) = entry
            try {
                npcPair.first.method_5650(class_1297.class_5529.field_26999)
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to remove trainer NPC", e)
            }
            trainerNPCs.remove(npcId)
        }
    }

    private fun endPlayerBattle(player: class_3222) {
        try {
            val battle = BattleRegistry.getBattleByParticipatingPlayer(player)
            if (battle != null) {
                PokemonLeagueMod.LOGGER.info("Ending active battle for player ${player.method_5477().string}")
                battle.end()
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to end battle for player ${player.method_5477().string}", e)
        }
    }

    private fun recallAllPokemon(player: class_3222) {
        try {
            val party = Cobblemon.storage.getParty(player)
            party.forEach { pokemon ->
                val entity = pokemon.entity
                if (entity != null) {
                    PokemonLeagueMod.LOGGER.info("Recalling Pokemon: ${pokemon.species.name}")
                    // When no recall animation is returned, the Pokemon is recalled directly.
                    val future = entity.recallWithAnimation()
                    if (future == null) {
                        pokemon.recall()
                    }
                } else {
                    pokemon.recall()
                }
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to recall Pokemon for player ${player.method_5477().string}", e)
        }
    }

    private fun teleportToPosition(player: class_3222, position: Position) {
        // If the world id is unparsable or matches no loaded dimension, the player is moved within
        // their current world at the same coordinates.
        val targetWorld = class_2960.method_12829(position.world)

        // Find world by matching dimension ID, falling back to the player's current world
        val targetKey = server?.method_29435()?.firstOrNull { it.method_29177() == targetWorld }
        val targetLevel = targetKey?.let { server?.method_3847(it) }

        val destinationWorld = targetLevel ?: player.method_51469()

        player.method_14251(
            destinationWorld,
            position.x,
            position.y,
            position.z,
            position.yaw,
            position.pitch
        )
    }

    private fun spawnFireworks(player: class_3222) {
        val world = player.method_51469()
        val pos = player.method_19538()

        // This makes 21 bursts of 10 particles each, 210 in total. Each burst is placed up to 2.5
        // blocks off the player on x and z, and 0 to 3 blocks up.
        repeat(21) {
            world.method_14199(
                class_2398.field_11248,
                pos.field_1352 + (Math.random() - 0.5) * 5,
                pos.field_1351 + Math.random() * 3,
                pos.field_1350 + (Math.random() - 0.5) * 5,
                10, 0.0, 0.0, 0.0, 0.1
            )
        }
    }

    private fun broadcastMessage(message: class_2561) {
        // After shutdown the server is null, so this sends nothing.
        server?.method_3760()?.method_14571()?.forEach { player ->
            player.method_43496(message)
        }
    }

    // ============ Admin Commands Helpers ============

    /**
     * Set player spawn position for a gym
     */
    fun setPlayerSpawnPosition(gymId: String, position: Position): Boolean {
        // Each admin setter replaces the whole config with an edited copy and then saves it. If
        // the gymId is unknown, nothing is written. Sessions already running keep their old
        // GymData.
        val gymIndex = gymConfig.gyms.indexOfFirst { it.gymId == gymId }
        if (gymIndex < 0) return false

        val updatedGyms = gymConfig.gyms.toMutableList()
        updatedGyms[gymIndex] = updatedGyms[gymIndex].copy(playerSpawnPosition = position)
        gymConfig = gymConfig.copy(gyms = updatedGyms)
        GymConfig.save(gymConfig)
        return true
    }

    /**
     * Set NPC spawn position for a gym
     */
    fun setNpcSpawnPosition(gymId: String, position: Position): Boolean {
        val gymIndex = gymConfig.gyms.indexOfFirst { it.gymId == gymId }
        if (gymIndex < 0) return false

        val updatedGyms = gymConfig.gyms.toMutableList()
        updatedGyms[gymIndex] = updatedGyms[gymIndex].copy(npcSpawnPosition = position)
        gymConfig = gymConfig.copy(gyms = updatedGyms)
        GymConfig.save(gymConfig)
        return true
    }

    /**
     * Set lobby position for a gym
     */
    fun setLobbyPosition(gymId: String, position: Position): Boolean {
        val gymIndex = gymConfig.gyms.indexOfFirst { it.gymId == gymId }
        if (gymIndex < 0) return false

        val updatedGyms = gymConfig.gyms.toMutableList()
        updatedGyms[gymIndex] = updatedGyms[gymIndex].copy(lobbyPosition = position)
        gymConfig = gymConfig.copy(gyms = updatedGyms)
        GymConfig.save(gymConfig)
        return true
    }

    /**
     * Set HUD position for a gym and spawn the HUD there
     */
    fun setHudPosition(gymId: String, position: Position): Boolean {
        val gymIndex = gymConfig.gyms.indexOfFirst { it.gymId == gymId }
        if (gymIndex < 0) return false

        val updatedGyms = gymConfig.gyms.toMutableList()
        updatedGyms[gymIndex] = updatedGyms[gymIndex].copy(hudPosition = position)
        gymConfig = gymConfig.copy(gyms = updatedGyms)
        GymConfig.save(gymConfig)

        // Spawn HUD at new position
        GymHUD.spawnHUD(gymId, position)
        return true
    }

    /**
     * Remove HUD from a gym
     */
    fun removeHud(gymId: String): Boolean {
        val gymIndex = gymConfig.gyms.indexOfFirst { it.gymId == gymId }
        if (gymIndex < 0) return false

        val updatedGyms = gymConfig.gyms.toMutableList()
        updatedGyms[gymIndex] = updatedGyms[gymIndex].copy(hudPosition = null)
        gymConfig = gymConfig.copy(gyms = updatedGyms)
        GymConfig.save(gymConfig)

        // Remove HUD
        GymHUD.removeHUD(gymId)
        return true
    }
}
