/*
 * Runs one Pokémon League run at a time, from the entry checks through seven staged champion
 * battles to victory, defeat, quit or disconnect. startSession checks the player, charges the
 * entry fee, stores a LeagueSession and calls startStage. startStage teleports the player and,
 * after a delay, spawns a champion NPC and starts a battle. handleVictory, handleDefeat,
 * quitSession and handlePlayerDisconnect are the exits that move the run forward or end it. They
 * share activeSession, the championNPCs map and pendingTeleportToLobby, and each one refreshes
 * LeagueHUD after activeSession changes.
 */
package com.evtator.pokemonleague.league

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.npc.NPCClasses
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.scheduling.afterOnServer
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore
import com.cobblemon.mod.common.battles.BattleFormat
import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.cobblemon.mod.common.util.cobblemonResource
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.battle.ChampionBattleActor
import com.evtator.pokemonleague.config.LeagueConfig
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.config.StageConfig
import com.evtator.pokemonleague.economy.EconomyManager
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.hud.LeagueHUD
import com.evtator.pokemonleague.integration.FTBQuestsIntegration
import com.evtator.pokemonleague.npc.ReceptionistNPC
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.rewards.RewardDispenser
import com.evtator.pokemonleague.spectator.LeagueSpectatorManager
import com.evtator.pokemonleague.stats.PlayerStatsManager
import com.evtator.pokemonleague.util.Messages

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
 * A singleton with mutable state, so every caller shares the same server, session and NPC records.
 */
object LeagueManager {
    /**
     * Set by initialize and cleared by shutdown. teleportToPosition and broadcastMessage read it,
     * so while it is null they fall back to the player's world or do nothing.
     */
    private var server: MinecraftServer? = null
    /**
     * Holds at most one run. A non-null value is what makes isOccupied true and blocks every other
     * entrant in startSession.
     */
    private var activeSession: LeagueSession? = null
    /**
     * Keyed by each spawned NPC's method_5667 value, so that cleanupChampionNPCs can find and
     * remove every champion spawned for the run.
     */
    private val championNPCs: MutableMap<UUID, NPCEntity> = ConcurrentHashMap<UUID, NPCEntity>()
    /**
     * Ids are added in handlePlayerDisconnect and removed in handlePlayerReconnect, so the set
     * outlives the session that filled it.
     */
    private val pendingTeleportToLobby: MutableSet<UUID> = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Must run before any session starts, because teleports and broadcasts need the stored server.
     */
    fun initialize(server: MinecraftServer) {
        this.server = server
        ReceptionistNPC.spawnReceptionist(server, PokemonLeagueMod.config.spawnPosition)
        PokemonLeagueMod.LOGGER.info("LeagueManager initialized")
    }

    /**
     * If the session's player is still online, the run is ended through handlePlayerDisconnect
     * first. That records no failure and marks the player for a lobby teleport, and only then are
     * the remaining champion NPCs and the receptionist removed.
     */
    fun shutdown() {
        val session = activeSession
        if (session != null) {
            val player = server?.method_3760()?.method_14602(session.playerId)
            if (player != null) {
                handlePlayerDisconnect(player)
            }
        }
        championNPCs.values.forEach { npc ->
            npc.method_5650(class_1297.class_5529.field_26999)
        }
        championNPCs.clear()
        ReceptionistNPC.removeReceptionist()
        server = null
        PokemonLeagueMod.LOGGER.info("LeagueManager shutdown complete")
    }

    fun getActiveSession(): LeagueSession? = activeSession

    /**
     * Returns false when no run exists, since a null playerId never equals a UUID.
     */
    fun isPlayerActive(playerId: UUID): Boolean = activeSession?.playerId == playerId

    fun isOccupied(): Boolean = activeSession != null

    fun getCurrentPlayerName(): String? = activeSession?.playerName

    /**
     * Stage numbers count from 1, so 0 means that no run is active.
     */
    fun getCurrentStage(): Int = activeSession?.currentStage ?: 0

    /**
     * The checks run in a fixed order: occupancy, gym activity, league access, a healthy party,
     * then the fee. Every earlier failure returns false before anything is charged. Only after a
     * successful charge are the fee spent, the session and the attempt recorded.
     */
    fun startSession(player: class_3222): Boolean {
        val occupying = activeSession
        if (occupying != null) {
            Messages.enterFailOccupied(player, occupying.playerName)
            return false
        }

        if (GymManager.isPlayerActive(player.method_5667())) {
            player.method_43496(class_2561.method_43470("Vous etes deja dans une arene! Terminez-la d'abord.").method_27694 { it.method_36139(16733525) })
            return false
        }

        if (!PlayerProfileManager.canAccessLeague(player.method_5667())) {
            // The profile is only read here, to build the missing-badge messages. Access itself
            // was already decided by canAccessLeague.
            val profile = PlayerProfileManager.getOrCreateProfile(player.method_5667(), player.method_5477().string)
            val badgeCount = profile.badges.getCount()
            val missingBadges = profile.badges.getMissingBadges()
            player.method_43496(class_2561.method_43470("Vous devez obtenir les 5 badges d'arene pour acceder a la Ligue!").method_27694 { it.method_36139(16733525).method_10982(true) })
            player.method_43496(class_2561.method_43470("Badges: $badgeCount/5").method_27694 { it.method_36139(16777045) })
            if (missingBadges.isNotEmpty()) {
                player.method_43496(class_2561.method_43470("Manquants: ${missingBadges.joinToString { it.badgeName }}").method_27694 { it.method_36139(11184810) })
            }
            return false
        }

        val party = Cobblemon.storage.getParty(player)
        // An empty party also fails here, because none on an empty list is true.
        if (party.none { it.currentHealth > 0 }) {
            Messages.enterFailTeam(player)
            return false
        }

        val entryFee = EconomyManager.getLeagueEntryFee()
        // If the charge fails, no session, attempt or spending is recorded.
        if (!EconomyManager.chargeLeagueEntryFee(player)) {
            Messages.enterFailBalance(player, entryFee)
            return false
        }
        PlayerProfileManager.recordCreditsSpent(player.method_5667(), player.method_5477().string, entryFee)

        val session = LeagueSession(player.method_5667(), player.method_5477().string)
        activeSession = session

        PlayerStatsManager.recordAttempt(player.method_5667(), player.method_5477().string)
        LeagueHUD.updateHUD()

        Messages.enterSuccess(player)
        broadcastMessage(Messages.broadcastEnter(player.method_5477().string))

        startStage(player, 1)
        return true
    }

    /**
     * Returns silently when no run exists, when another player holds it, or when stageNumber has
     * no entry in config.stages. For example, stage 0 maps to index -1 and stage 8 with seven
     * stages maps to index 7, and getOrNull gives null for both.
     */
    fun startStage(player: class_3222, stageNumber: Int) {
        val session = activeSession ?: return
        if (session.playerId != player.method_5667()) return

        val config = PokemonLeagueMod.config
        val stageConfig = config.stages.getOrNull(stageNumber - 1) ?: return

        teleportToPosition(player, stageConfig.playerSpawnPosition)
        Messages.stageStart(player, stageNumber, stageConfig.championName, stageConfig.type)

        // The champion appears two seconds after the teleport. The check inside compares player
        // ids only, so a quit, defeat or disconnect during the wait stops the spawn.
        afterOnServer(2f) {
            if (activeSession?.playerId == player.method_5667()) {
                LeagueSpectatorManager.teleportSpectatorsToPlayer(player)
                createChampionAndStartBattle(player, stageConfig)
            }
        }
    }

    /**
     * inBattle is set before any spawning, and every failure path below sets it back to false.
     * Each failure also removes the NPC from the world and from championNPCs, so a failed start
     * leaves no champion behind.
     */
    private fun createChampionAndStartBattle(player: class_3222, stageConfig: StageConfig) {
        val session = activeSession ?: return
        session.inBattle = true

        val world = player.method_51469()
        val npcPos = stageConfig.npcSpawnPosition

        val npc = NPCEntity(world)

        // Set the NPC class (skin)
        val skinIdentifier = class_2960.method_12829(stageConfig.npcSkin) ?: cobblemonResource("standard")
        val npcClass = NPCClasses.getByIdentifier(skinIdentifier)
        if (npcClass != null) {
            npc.setNpc(npcClass)
            PokemonLeagueMod.LOGGER.info("NPC class set to: ${npcClass.id}")
        } else {
            // Fallback to cobblemon standard skin if not found
            val fallbackClass = NPCClasses.getByIdentifier(cobblemonResource("standard"))
            // If even the standard class is missing, the NPC is spawned without a class set, and
            // only the warning is logged.
            if (fallbackClass != null) {
                npc.setNpc(fallbackClass)
            }
            PokemonLeagueMod.LOGGER.warn("Could not find NPC class '${stageConfig.npcSkin}', using 'cobblemon:standard'")
        }

        npc.method_5808(npcPos.x, npcPos.y, npcPos.z, npcPos.yaw, npcPos.pitch)
        npc.method_5665(class_2561.method_43470(stageConfig.championName))
        npc.method_5880(true)
        npc.method_5648(false)
        npc.method_5875(false)
        npc.setInvulnerable(true)
        npc.setMovable(false)
        npc.method_5977(true)
        npc.method_5971()

        // Create and set party
        val npcParty = NPCPartyStore(npc)
        // Each spec goes to the slot matching its list position. A spec that fails to parse or
        // create is logged and skipped, leaving its slot empty. For example, with four specs and
        // the second failing, slots 0, 2 and 3 are filled.
        stageConfig.pokemon.forEachIndexed { index, pokemonSpec ->
            try {
                val properties = PokemonProperties.parse(pokemonSpec)
                val pokemon = properties.create()
                npcParty.set(index, pokemon)
                PokemonLeagueMod.LOGGER.info("Created pokemon: ${pokemon.species.name} for champion ${stageConfig.championName}")
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to create pokemon: $pokemonSpec", e)
            }
        }
        npc.party = npcParty

        // Spawn and track NPC
        world.method_8649(npc)
        // Tracked right after spawning, so that every cleanup path and cleanupChampionNPCs can
        // reach this NPC.
        championNPCs[npc.method_5667()] = npc
        PokemonLeagueMod.LOGGER.info("Champion NPC spawned: ${stageConfig.championName} with ${npcParty.count()} pokemon")

        try {
            // Get player's party and create BattlePokemon list
            val playerParty = Cobblemon.storage.getParty(player)
            // Only non-fainted party members enter the battle.
            val playerPokemonList = playerParty
                .filter { !it.isFainted() }
                .map { BattlePokemon.playerOwned(it) }

            if (playerPokemonList.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("Player has no usable pokemon!")
                session.inBattle = false
                npc.method_5650(class_1297.class_5529.field_26999)
                championNPCs.remove(npc.method_5667())
                return
            }

            val playerActor = PlayerBattleActor(player.method_5667(), playerPokemonList)

            // Get NPC's party - use the npcParty object we created, not npc.getParty()
            val npcPokemonList = npcParty.toList()
                .filterNotNull()
                .filter { !it.isFainted() }
                .map { BattlePokemon.safeCopyOf(it) }

            if (npcPokemonList.isEmpty()) {
                PokemonLeagueMod.LOGGER.error("NPC has no usable pokemon!")
                session.inBattle = false
                npc.method_5650(class_1297.class_5529.field_26999)
                championNPCs.remove(npc.method_5667())
                return
            }

            val npcActor = ChampionBattleActor(stageConfig.championName, npc, npc.method_5667(), npcPokemonList, 3)

            // Start the battle
            val side1 = BattleSide(playerActor)
            val side2 = BattleSide(npcActor)
            // Errors reported through result are cleaned up in the same way as the exception path
            // below.
            val result = BattleRegistry.startBattle(BattleFormat.GEN_9_SINGLES, side1, side2, true)

            result.ifErrored { error ->
                PokemonLeagueMod.LOGGER.error("Failed to start battle: ${error.errors.joinToString()}")
                session.inBattle = false
                npc.method_5650(class_1297.class_5529.field_26999)
                championNPCs.remove(npc.method_5667())
            }

            result.ifSuccessful { battle ->
                PokemonLeagueMod.LOGGER.info("Battle started successfully against ${stageConfig.championName}")
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Exception starting battle", e)
            session.inBattle = false
            npc.method_5650(class_1297.class_5529.field_26999)
            championNPCs.remove(npc.method_5667())
        }
    }

    /**
     * Ignores callers other than the session's player. inBattle is cleared first, then the stage
     * number is read from the session, before rewards are given.
     */
    fun handleVictory(player: class_3222) {
        val session = activeSession ?: return
        if (session.playerId != player.method_5667()) return

        session.inBattle = false
        val stageNumber = session.currentStage
        // With no config for this stage, the method returns before the NPC cleanup, the rewards
        // and the stage advance.
        val stageConfig = PokemonLeagueMod.config.stages.getOrNull(stageNumber - 1) ?: return

        // Cleanup champion NPC
        cleanupChampionNPCs()

        // The money amount comes back from EconomyManager and is stored in earnedRewards next to
        // the item names, formatted as "countx item".
        val moneyReward = EconomyManager.giveLeagueStageReward(player, stageNumber)
        RewardDispenser.giveItems(player, stageConfig.rewards.items)

        val rewardNames = stageConfig.rewards.items.map { "${it.count}x ${it.item}" }
        session.earnedRewards.add(StageReward(stageNumber, moneyReward, rewardNames))

        Messages.victoryStage(player, stageNumber, moneyReward)
        Cobblemon.storage.getParty(player).heal()
        Messages.healTeam(player)

        // Stage 7 and any later number are treated as the final win. Any earlier stage advances
        // the session.
        if (stageNumber >= 7) {
            handleFinalVictory(player)
        } else {
            session.advanceStage()
            LeagueHUD.updateHUD()
            // The next stage number is captured now, so the delayed call starts exactly that
            // stage. It only runs if the same player still holds the run after three seconds.
            val nextStage = session.currentStage
            afterOnServer(3f) {
                if (activeSession?.playerId == player.method_5667()) {
                    startStage(player, nextStage)
                }
            }
        }
    }

    /**
     * Records the success, completes the quest and pays the completion bonus right away. The
     * player stays in the run during the celebration that follows.
     */
    private fun handleFinalVictory(player: class_3222) {
        val session = activeSession ?: return

        PlayerStatsManager.recordSuccess(session.playerId, session.playerName)
        FTBQuestsIntegration.completeLeagueChampionQuest(player)
        EconomyManager.giveLeagueCompletionBonus(player)

        // Update HUD to show victory
        LeagueHUD.updateHUD()

        Messages.finalVictory(player)
        broadcastMessage(Messages.broadcastVictory(player.method_5477().string))
        spawnFireworks(player)
        player.method_37908().method_8396(null, player.method_24515(), class_3417.field_15195, class_3419.field_15248, 1.0f, 1.0f)

        // The session is cleared only after the five-second celebration. Until then isOccupied
        // stays true, unless a quit or disconnect ends the session first: then this does nothing.
        afterOnServer(5f) {
            if (activeSession === session) {
                teleportToPosition(player, PokemonLeagueMod.config.spawnPosition)
                LeagueSpectatorManager.endAllSpectators()
                activeSession = null
                LeagueHUD.updateHUD()
            }
        }
    }

    /**
     * Unlike quitSession, this path does not call endPlayerBattle. It records the failure at the
     * stage reached, removes the champion, sends the player back to the league spawn and ends the
     * run.
     */
    fun handleDefeat(player: class_3222) {
        val session = activeSession ?: return
        if (session.playerId != player.method_5667()) return

        // Mark battle as ended
        session.inBattle = false

        val stageNumber = session.currentStage
        PlayerStatsManager.recordFailure(session.playerId, session.playerName, stageNumber)

        cleanupChampionNPCs()

        Messages.defeat(player, stageNumber)
        teleportToPosition(player, PokemonLeagueMod.config.spawnPosition)
        LeagueSpectatorManager.endAllSpectators()
        activeSession = null
        // Update HUD to clear session display
        LeagueHUD.updateHUD()
    }

    /**
     * A quit counts as a failure at the current stage. The battle is ended before the champion NPC
     * is removed, and the player is then teleported to the league spawn position.
     */
    fun quitSession(player: class_3222) {
        val session = activeSession ?: return
        if (session.playerId != player.method_5667()) return

        PlayerStatsManager.recordFailure(session.playerId, session.playerName, session.currentStage)

        // End any active battle before cleanup
        endPlayerBattle(player)
        cleanupChampionNPCs()
        Messages.quit(player)
        teleportToPosition(player, PokemonLeagueMod.config.spawnPosition)
        LeagueSpectatorManager.endAllSpectators()
        activeSession = null
        // Update HUD to clear session display
        LeagueHUD.updateHUD()
    }

    /**
     * The player is not teleported here. The id goes into pendingTeleportToLobby, and the move
     * happens in handlePlayerReconnect.
     */
    fun handlePlayerDisconnect(player: class_3222) {
        val session = activeSession ?: return
        if (session.playerId != player.method_5667()) return

        PokemonLeagueMod.LOGGER.info("Player ${player.method_5477().string} disconnected during league session")

        // Mark for teleport to lobby on reconnect
        pendingTeleportToLobby.add(player.method_5667())

        // End active battle
        endPlayerBattle(player)

        // Clean up remaining entities (no failure is recorded here)
        cleanupChampionNPCs()
        LeagueSpectatorManager.endAllSpectators()

        activeSession = null
        LeagueHUD.updateHUD()
    }

    /**
     * remove returns true only when the id was pending, so each disconnect triggers at most one
     * teleport and one message.
     */
    fun handlePlayerReconnect(player: class_3222) {
        if (pendingTeleportToLobby.remove(player.method_5667())) {
            PokemonLeagueMod.LOGGER.info("Teleporting ${player.method_5477().string} to league lobby after reconnect")
            teleportToPosition(player, PokemonLeagueMod.config.spawnPosition)
            player.method_43496(
                class_2561.method_43470("Vous avez ete teleporte au lobby de la Ligue apres votre deconnexion.")
                    .method_27694 { it.method_36139(16777045) }
            )
        }
    }

    /**
     * Only checks the set. The entry is cleared by handlePlayerReconnect.
     */
    fun needsTeleportOnReconnect(playerId: UUID): Boolean = pendingTeleportToLobby.contains(playerId)

    /**
     * Each removal has its own try, so one failing NPC does not stop the rest. The map is cleared
     * even when a removal throws.
     */
    private fun cleanupChampionNPCs() {
        championNPCs.values.forEach { npc ->
            try {
                npc.method_5650(class_1297.class_5529.field_26999)
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to remove champion NPC", e)
            }
        }
        championNPCs.clear()
    }

    /**
     * Exceptions are logged and swallowed, so quitSession and handlePlayerDisconnect still go on
     * to their cleanup steps.
     */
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

    /**
     * Looks up the world whose key equals the identifier parsed from position.world. If nothing
     * matches, or the server is null, player.method_51469() is used instead with the same
     * coordinates.
     */
    private fun teleportToPosition(player: class_3222, position: Position) {
        val worldKey = class_2960.method_12829(position.world)
        val world = server?.method_29435()?.find { it.method_29177() == worldKey }?.let {
            server?.method_3847(it)
        } ?: player.method_51469()
        player.method_14251(world, position.x, position.y, position.z, position.yaw, position.pitch)
    }

    private fun calculateYawToFace(fromX: Double, fromZ: Double, toX: Double, toZ: Double): Float {
        val dx = toX - fromX
        val dz = toZ - fromZ
        return Math.toDegrees(Math.atan2(-dx, dz)).toFloat()
    }

    /**
     * Loops 21 times, since 0..20 is inclusive. Each call is placed at a random point within 2.5
     * of the player's method_19538 position on x and z, and between 0 and 3 above it.
     */
    private fun spawnFireworks(player: class_3222) {
        val world = player.method_51469()
        val pos = player.method_19538()
        for (i in 0..20) {
            world.method_14199(
                class_2398.field_11248,
                pos.field_1352 + (Math.random() - 0.5) * 5,
                pos.field_1351 + Math.random() * 3,
                pos.field_1350 + (Math.random() - 0.5) * 5,
                10, 0.0, 0.0, 0.0, 0.1
            )
        }
    }

    /**
     * Does nothing before initialize or after shutdown, while server is null.
     */
    private fun broadcastMessage(message: class_2561) {
        val srv = server ?: return
        val playerManager = srv.method_3760() ?: return
        playerManager.method_14571()?.forEach { it.method_43496(message) }
    }

    /**
     * Accepts stage numbers 1 to 7 that also exist in config.stages. For example, stage 3 edits
     * index 2. The new config replaces PokemonLeagueMod.config before it is saved. startStage
     * reads the config on each call, so the change applies from the next stage start.
     */
    fun setPlayerSpawnPosition(stageNumber: Int, position: Position): Boolean {
        if (stageNumber < 1 || stageNumber > 7) return false

        val config = PokemonLeagueMod.config
        val stages = config.stages.toMutableList()
        val stageIndex = stageNumber - 1

        if (stageIndex >= stages.size) return false

        stages[stageIndex] = stages[stageIndex].copy(playerSpawnPosition = position)
        val newConfig = config.copy(stages = stages)

        PokemonLeagueMod.config = newConfig
        LeagueConfig.save(newConfig)
        return true
    }

    /**
     * Uses the same bounds and save order as setPlayerSpawnPosition. A stage already inside its
     * two-second delay keeps the StageConfig it captured, so the new NPC position applies from the
     * next startStage call.
     */
    fun setNpcSpawnPosition(stageNumber: Int, position: Position): Boolean {
        if (stageNumber < 1 || stageNumber > 7) return false

        val config = PokemonLeagueMod.config
        val stages = config.stages.toMutableList()
        val stageIndex = stageNumber - 1

        if (stageIndex >= stages.size) return false

        stages[stageIndex] = stages[stageIndex].copy(npcSpawnPosition = position)
        val newConfig = config.copy(stages = stages)

        PokemonLeagueMod.config = newConfig
        LeagueConfig.save(newConfig)
        return true
    }
}
