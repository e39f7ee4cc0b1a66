package com.evtator.pokemonleague.ranked

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.tournament.TournamentManager
import net.minecraft.class_2561
import java.util.UUID

/**
 * Handles blocking item usage in ranked, unranked, duel, and tournament battles.
 * Blocks item usage by preventing held item interactions and hooking
 * battle initialization to enforce item restrictions via format rules.
 */
object RankedItemBlocker {

    // Track players currently in an item-blocked battle
    private val playersInItemBlockedBattle = mutableSetOf<UUID>()

    /**
     * Initialize the item blocking system with event listeners.
     */
    fun initialize() {
        // Listen for battle starts
        CobblemonEvents.BATTLE_STARTED_PRE.subscribe(priority = Priority.HIGHEST) { event ->
            PokemonLeagueMod.LOGGER.info("BATTLE_STARTED_PRE triggered, checking actors...")
            // These checks only feed the log; the decision below repeats the same three lookups.
            event.battle.actors.forEach { actor ->
                val inRanked = RankedManager.isPlayerInSession(actor.uuid)
                val inDuel = DuelManager.isPlayerInDuel(actor.uuid)
                val inTournament = TournamentManager.isPlayerInMatch(actor.uuid)
                PokemonLeagueMod.LOGGER.info("Actor ${actor.uuid}: inRanked=$inRanked, inDuel=$inDuel, inTournament=$inTournament")
            }

            // Add "Bag Clause" rule to format if actors are in item-blocked battles
            val shouldBlockItems = event.battle.actors.any { actor ->
                RankedManager.isPlayerInSession(actor.uuid) ||
                DuelManager.isPlayerInDuel(actor.uuid) ||
                TournamentManager.isPlayerInMatch(actor.uuid)
            }

            // Any single qualifying actor puts the whole battle under Bag Clause, so a ranked
            // player's wild or casual opponent loses items too.
            if (shouldBlockItems) {
                val oldRuleSet = event.battle.format.ruleSet
                // Runs in the PRE event at highest priority so the changed rule set is in place
                // before the battle begins.
                event.battle.format.ruleSet = event.battle.format.ruleSet + "Bag Clause"
                PokemonLeagueMod.LOGGER.info("Added Bag Clause to battle format. Old: $oldRuleSet, New: ${event.battle.format.ruleSet}")
            } else {
                PokemonLeagueMod.LOGGER.info("No ranked/duel players detected, skipping Bag Clause")
            }
        }

        // Track when battles start to add players to blocked set
        CobblemonEvents.BATTLE_STARTED_POST.subscribe(priority = Priority.HIGHEST) { event ->
            event.battle.actors.forEach { actor ->
                // Check if player is in a ranked/unranked session
                if (RankedManager.isPlayerInSession(actor.uuid)) {
                    // A player in several modes at once is added three times, but the set keeps
                    // one entry, so one removal clears it.
                    playersInItemBlockedBattle.add(actor.uuid)
                    PokemonLeagueMod.LOGGER.info("Player ${actor.uuid} marked for item blocking in ranked/unranked battle")
                }

                // Check if player is in a duel
                if (DuelManager.isPlayerInDuel(actor.uuid)) {
                    playersInItemBlockedBattle.add(actor.uuid)
                    PokemonLeagueMod.LOGGER.info("Player ${actor.uuid} marked for item blocking in duel")
                }

                // Check if player is in a tournament match
                if (TournamentManager.isPlayerInMatch(actor.uuid)) {
                    playersInItemBlockedBattle.add(actor.uuid)
                    PokemonLeagueMod.LOGGER.info("Player ${actor.uuid} marked for item blocking in tournament")
                }
            }
        }

        // Track when battles end to remove players from blocked set
        CobblemonEvents.BATTLE_VICTORY.subscribe { event ->
            event.battle.actors.forEach { actor ->
                playersInItemBlockedBattle.remove(actor.uuid)
            }
        }

        // A flee ends the battle for every actor in it.
        CobblemonEvents.BATTLE_FLED.subscribe { event ->
            event.battle.actors.forEach { playersInItemBlockedBattle.remove(it.uuid) }
        }

        // Hook into held item interactions to block items
        // during ranked/unranked/duel/tournament battles
        CobblemonEvents.HELD_ITEM_PRE.subscribe(priority = Priority.HIGHEST) { event ->
            val pokemon = event.pokemon
            // A Pokémon with no owner has a null id and is never blocked.
            val playerId = pokemon.ownerUUID

            // Check if this player is in a ranked/unranked/duel/tournament battle where items are blocked
            if (playerId != null && isPlayerInItemBlockedBattle(playerId)) {
                // Cancel the item usage
                event.cancel()

                // Notify the player
                server()?.method_3760()?.method_14602(playerId)?.let { player ->
                    player.method_43496(
                        class_2561.method_43470("Les items sont desactives dans ce combat!")
                            .method_27694 { it.method_36139(0xFF5555) }
                    )
                }

                // The cancel happens even when the owner is offline and gets no message.
                PokemonLeagueMod.LOGGER.info("Blocked held item interaction for player $playerId")
            }
        }

        PokemonLeagueMod.LOGGER.info("RankedItemBlocker initialized")
    }

    /**
     * Check if a player is currently in an item-blocked battle.
     */
    fun isPlayerInItemBlockedBattle(playerId: UUID): Boolean {
        // This reads only the tracked set, filled by the POST event or addPlayer, not the
        // managers' current state.
        return playersInItemBlockedBattle.contains(playerId)
    }

    /**
     * Manually add a player to the blocked set.
     */
    fun addPlayer(playerId: UUID) {
        playersInItemBlockedBattle.add(playerId)
    }

    /**
     * Manually remove a player from the blocked set.
     */
    fun removePlayer(playerId: UUID) {
        playersInItemBlockedBattle.remove(playerId)
    }

    /**
     * Clear all players from the blocked set.
     */
    fun clear() {
        playersInItemBlockedBattle.clear()
    }

    /**
     * Notify a player that an item was blocked.
     */
    fun notifyItemBlocked(playerId: UUID) {
        // Does nothing when there is no server or the player is not found.
        val player = server()?.method_3760()?.method_14602(playerId) ?: return
        player.method_43496(
            class_2561.method_43470("Les items sont desactives dans les combats ranked/unranked/duel/tournoi!")
                .method_27694 { it.method_36139(0xFF5555) }
        )
    }
}
