/*
 * Routes the outcome of each Cobblemon battle to whichever league, gym, tournament, ranked or duel
 * manager owns the players involved. register wires two event paths: a fled event is checked
 * against tournament, ranked, duel, gym and league sessions in that order and treated as a forfeit
 * or defeat, while a victory event is checked against league, gym, tournament, ranked and then
 * duel. The first manager that claims a player or battle handles it and the rest are skipped. The
 * object keeps no state of its own; it asks each manager whether a player belongs to it and looks
 * players up through the running server.
 */
package com.evtator.pokemonleague.battle

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.battles.model.actor.ActorType
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.ranked.RankedItemBlocker
import com.evtator.pokemonleague.ranked.RankedManager
import com.evtator.pokemonleague.tournament.TournamentManager
import net.minecraft.class_3222
import net.minecraft.class_3324
import net.minecraft.server.MinecraftServer
import java.util.UUID

object BattleResultHandler {
    /**
     * Until this runs, battle outcomes reach none of the managers, so it has to be called during
     * startup before any tracked battle can finish.
     */
    fun register() {
        // Subscribe to battle victory events
        CobblemonEvents.BATTLE_VICTORY.subscribe { handleBattleVictory(it) }

        // Subscribe to battle fled events (player flees)
        CobblemonEvents.BATTLE_FLED.subscribe { handleBattleFled(it) }

        // Register ranked item blocker
        RankedItemBlocker.initialize()

        PokemonLeagueMod.LOGGER.info("BattleResultHandler registered")
    }

    /**
     * The check order decides ownership when a player appears in more than one kind of session.
     * Tournament, ranked and duel forfeits need only the UUID. The gym and league branches also
     * need the player to be found online, so a flee by a player who can't be looked up falls
     * through every check and nothing is reported.
     */
    private fun handleBattleFled(event: BattleFledEvent) {
        val fleeingPlayerId = event.player.uuid
        // This may be null, for example when the lookup fails; only the gym and league branches
        // depend on it.
        val fleeingPlayer = findServerPlayer(fleeingPlayerId)

        PokemonLeagueMod.LOGGER.info("Player with UUID $fleeingPlayerId fled from battle")

        // Check if player is in a tournament match
        if (TournamentManager.isPlayerInMatch(fleeingPlayerId)) {
            PokemonLeagueMod.LOGGER.info("Fleeing player is in a tournament match, handling as forfeit")
            TournamentManager.handlePlayerForfeit(fleeingPlayerId)
            return
        }

        // Check if player is in a ranked match
        if (RankedManager.isPlayerInSession(fleeingPlayerId)) {
            PokemonLeagueMod.LOGGER.info("Fleeing player is in a ranked match, handling as forfeit")
            handleRankedForfeit(fleeingPlayerId)
            return
        }

        // Check if player is in a duel
        if (DuelManager.isPlayerInDuel(fleeingPlayerId)) {
            PokemonLeagueMod.LOGGER.info("Fleeing player is in a duel, handling as forfeit")
            handleDuelForfeit(fleeingPlayerId)
            return
        }

        // Check if player is in a gym session
        val gymSession = GymManager.getPlayerSession(fleeingPlayerId)
        // In a gym or league challenge a flee counts as a loss. The party is recalled first so no
        // Pokemon entity stays out after the defeat is processed.
        if (gymSession != null && fleeingPlayer != null) {
            PokemonLeagueMod.LOGGER.info("Fleeing player is in a gym challenge, handling as defeat")
            recallAllPokemon(fleeingPlayer)
            GymManager.handleDefeat(fleeingPlayer)
            return
        }

        // Check if player is in a league session
        val leagueSession = LeagueManager.getActiveSession()
        // The league has at most one active session, so a match means the fleeing player is the
        // one running it.
        if (leagueSession != null && leagueSession.playerId == fleeingPlayerId && fleeingPlayer != null) {
            PokemonLeagueMod.LOGGER.info("Fleeing player is in the league, handling as defeat")
            recallAllPokemon(fleeingPlayer)
            LeagueManager.handleDefeat(fleeingPlayer)
            return
        }


    }

    /**
     * Whole teams are scored, not just the player who fled. If team 1 flees, team 2's ids become
     * winners and team 1's become losers. Any team number other than 1 is treated as team 2, so a
     * fleeing team 2 makes team 1 the winners.
     */
    private fun handleRankedForfeit(playerId: UUID) {
        // Returns quietly if the session ended between the isPlayerInSession check and this call,
        // or if the player has no team in it.
        val session = RankedManager.getPlayerSession(playerId) ?: return

        // Determine winner (other team)
        val fleeingTeam = session.getPlayerTeam(playerId) ?: return

        PokemonLeagueMod.LOGGER.info("Player $playerId forfeited ranked match (team $fleeingTeam)")

        // Mark other team as winner
        val winnerIds = if (fleeingTeam == 1) {
            session.team2.map { it.playerId }
        } else {
            session.team1.map { it.playerId }
        }
        val loserIds = if (fleeingTeam == 1) {
            session.team1.map { it.playerId }
        } else {
            session.team2.map { it.playerId }
        }

        // This is the same entry point a normal ranked victory uses, so a forfeit is scored
        // exactly like a loss.
        RankedManager.handleBattleResult(winnerIds, loserIds)
    }

    /**
     * Mirrors handleRankedForfeit, except that duel team members expose their id through getUUID()
     * rather than a playerId field.
     */
    private fun handleDuelForfeit(playerId: UUID) {
        val session = DuelManager.getPlayerSession(playerId) ?: return

        // Determine winner (other team)
        val fleeingTeam = session.getPlayerTeam(playerId) ?: return

        PokemonLeagueMod.LOGGER.info("Player $playerId forfeited duel (team $fleeingTeam)")

        // Mark other team as winner
        val winnerIds = if (fleeingTeam == 1) {
            session.team2.map { it.getUUID() }
        } else {
            session.team1.map { it.getUUID() }
        }
        val loserIds = if (fleeingTeam == 1) {
            session.team1.map { it.getUUID() }
        } else {
            session.team2.map { it.getUUID() }
        }

        DuelManager.handleBattleResult(winnerIds, loserIds)
    }

    /**
     * League is matched against every battle actor, but gym is matched only against the UUIDs on
     * the winning and losing sides. The last three handlers report whether they claimed the
     * battle, and duel is tried only when neither tournament nor ranked did.
     */
    private fun handleBattleVictory(event: BattleVictoryEvent) {
        // Check if this battle involves the active league session
        val leagueSession = LeagueManager.getActiveSession()
        if (leagueSession != null && event.battle.actors.any { it.uuid == leagueSession.playerId }) {
            handleLeagueBattle(event, leagueSession)
            return
        }

        // Check if this battle involves any gym session
        val allPlayerUUIDs = event.winners.flatMap { it.playerUUIDs } + event.losers.flatMap { it.playerUUIDs }
        val gymSession = allPlayerUUIDs.firstNotNullOfOrNull { GymManager.getPlayerSession(it) }

        if (gymSession != null) {
            handleGymBattle(event, gymSession)
            return
        }

        // Try tournament, ranked, and duel battles
        if (handleTournamentBattle(event)) return
        if (handleRankedBattle(event)) return
        handleDuelBattle(event)
    }

    /**
     * The two actor lookups act only as guards. A battle with no player actor for this session, or
     * with no NPC actor at all, is ignored and leaves the league session untouched.
     */
    private fun handleLeagueBattle(event: BattleVictoryEvent, session: com.evtator.pokemonleague.league.LeagueSession) {
        val playerActor = event.battle.actors.firstOrNull {
            it.type == ActorType.PLAYER && it.uuid == session.playerId
        } ?: return

        val npcActor = event.battle.actors.firstOrNull { it.type == ActorType.NPC } ?: return

        // If the player is on neither side, neither branch below runs: the party is still recalled
        // but no result is sent.
        val playerWon = event.winners.any {
            it.type == ActorType.PLAYER && it.uuid == session.playerId
        }

        val playerLost = event.losers.any {
            it.type == ActorType.PLAYER && it.uuid == session.playerId
        }

        // The result can't be applied without the online player object, so it is dropped with a
        // warning.
        val serverPlayer = findServerPlayer(session.playerId)
        if (serverPlayer == null) {
            PokemonLeagueMod.LOGGER.warn("Could not find server player for league battle result")
            return
        }

        // Recall all Pokemon after battle ends
        recallAllPokemon(serverPlayer)

        if (playerWon) {
            PokemonLeagueMod.LOGGER.info("Player ${session.playerName} won stage ${session.currentStage}")
            LeagueManager.handleVictory(serverPlayer)
        } else if (playerLost) {
            PokemonLeagueMod.LOGGER.info("Player ${session.playerName} lost at stage ${session.currentStage}")
            LeagueManager.handleDefeat(serverPlayer)
        }
    }

    /**
     * Same guard and decision logic as handleLeagueBattle, applied to a gym session; the log lines
     * also record the gym id and phase.
     */
    private fun handleGymBattle(event: BattleVictoryEvent, session: com.evtator.pokemonleague.gym.GymSession) {
        val playerActor = event.battle.actors.firstOrNull {
            it.type == ActorType.PLAYER && it.uuid == session.playerId
        } ?: return

        val npcActor = event.battle.actors.firstOrNull { it.type == ActorType.NPC } ?: return

        val playerWon = event.winners.any {
            it.type == ActorType.PLAYER && it.uuid == session.playerId
        }

        val playerLost = event.losers.any {
            it.type == ActorType.PLAYER && it.uuid == session.playerId
        }

        val serverPlayer = findServerPlayer(session.playerId)
        if (serverPlayer == null) {
            PokemonLeagueMod.LOGGER.warn("Could not find server player for gym battle result")
            return
        }

        // Recall all Pokemon after battle ends
        recallAllPokemon(serverPlayer)

        if (playerWon) {
            PokemonLeagueMod.LOGGER.info("Player ${session.playerName} won gym ${session.gymId} phase ${session.currentPhase}")
            GymManager.handleVictory(serverPlayer)
        } else if (playerLost) {
            PokemonLeagueMod.LOGGER.info("Player ${session.playerName} lost at gym ${session.gymId} phase ${session.currentPhase}")
            GymManager.handleDefeat(serverPlayer)
        }
    }

    /**
     * Party members with a live entity are recalled with the animation, and the rest fall back to
     * pokemon.recall(). Any exception is caught and logged here, so a failed recall never stops
     * the victory or defeat handling that callers run right after.
     */
    private fun recallAllPokemon(player: class_3222) {
        try {
            val party = Cobblemon.storage.getParty(player)
            party.forEach { pokemon ->
                // Try to get the battle/world entity
                pokemon.entity?.let { entity ->
                    // Recall the entity back into the PokeBall
                    PokemonLeagueMod.LOGGER.info("Recalling Pokemon: ${pokemon.species.name}")
                    entity.recallWithAnimation()
                } ?: run {
                    // Fallback: try using the Pokemon's recall method
                    pokemon.recall()
                }
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to recall Pokemon for player ${player.method_5477().string}", e)
        }
    }

    /**
     * A battle with fewer than two player actors, such as one player against an NPC, is never
     * treated as a tournament match. One tournament player is enough to claim the battle. From
     * then on the winner and loser lists hold every player on each side, not only the tournament
     * players.
     */
    private fun handleTournamentBattle(event: BattleVictoryEvent): Boolean {
        // Get all player actors from the battle
        val playerActors = event.battle.actors.filter { it.type == ActorType.PLAYER }
        if (playerActors.size < 2) return false

        // Check if this battle involves a tournament match
        val tournamentPlayerIds = playerActors.mapNotNull {
            if (TournamentManager.isPlayerInMatch(it.uuid)) it.uuid else null
        }

        if (tournamentPlayerIds.isEmpty()) return false

        // Get winners and losers
        val winnerIds = event.winners.filter { it.type == ActorType.PLAYER }.map { it.uuid }
        val loserIds = event.losers.filter { it.type == ActorType.PLAYER }.map { it.uuid }

        PokemonLeagueMod.LOGGER.info("Tournament battle result - Winners: $winnerIds, Losers: $loserIds")

        // Returning true stops handleBattleVictory from also passing this battle to the ranked or
        // duel handlers.
        TournamentManager.handleBattleResult(winnerIds, loserIds)
        return true
    }

    /**
     * Same rule as handleTournamentBattle, applied to ranked sessions: at least two player actors,
     * and at least one of them in a ranked session.
     */
    private fun handleRankedBattle(event: BattleVictoryEvent): Boolean {
        // Get all player actors from the battle
        val playerActors = event.battle.actors.filter { it.type == ActorType.PLAYER }
        if (playerActors.size < 2) return false

        // Check if this battle involves a ranked match
        val rankedPlayerIds = playerActors.mapNotNull {
            if (RankedManager.isPlayerInSession(it.uuid)) it.uuid else null
        }

        if (rankedPlayerIds.isEmpty()) return false

        // Get winners and losers
        val winnerIds = event.winners.filter { it.type == ActorType.PLAYER }.map { it.uuid }
        val loserIds = event.losers.filter { it.type == ActorType.PLAYER }.map { it.uuid }

        PokemonLeagueMod.LOGGER.info("Ranked battle result - Winners: $winnerIds, Losers: $loserIds")

        // Both this normal victory path and handleRankedForfeit end up here with plain winner and
        // loser UUID lists.
        RankedManager.handleBattleResult(winnerIds, loserIds)
        return true
    }

    /**
     * This is the last check in the victory chain, so it returns nothing. A battle that matches no
     * duel is simply left unrecorded.
     */
    private fun handleDuelBattle(event: BattleVictoryEvent) {
        // Get all player actors from the battle
        val playerActors = event.battle.actors.filter { it.type == ActorType.PLAYER }
        if (playerActors.size < 2) return

        // Check if this battle involves a duel
        val duelPlayerIds = playerActors.mapNotNull {
            if (DuelManager.isPlayerInDuel(it.uuid)) it.uuid else null
        }

        if (duelPlayerIds.isEmpty()) return

        // Get winners and losers
        val winnerIds = event.winners.filter { it.type == ActorType.PLAYER }.map { it.uuid }
        val loserIds = event.losers.filter { it.type == ActorType.PLAYER }.map { it.uuid }

        PokemonLeagueMod.LOGGER.info("Duel battle result - Winners: $winnerIds, Losers: $loserIds")

        DuelManager.handleBattleResult(winnerIds, loserIds)
    }

    /**
     * Looks the UUID up in the running server's player list and returns null when the server is
     * unavailable or the lookup finds nobody. Any exception is logged and turned into null, so
     * callers only ever need a null check.
     */
    private fun findServerPlayer(uuid: UUID): class_3222? {
        return try {
            // Get the server instance and find the player by UUID
            val minecraftServer: MinecraftServer? = server()
            val playerManager: class_3324? = minecraftServer?.method_3760()
            playerManager?.method_14602(uuid)
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to find server player", e)
            null
        }
    }
}
