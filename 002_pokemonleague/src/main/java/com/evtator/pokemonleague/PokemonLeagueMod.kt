package com.evtator.pokemonleague

import com.evtator.pokemonleague.battle.BattleResultHandler
import com.evtator.pokemonleague.commands.LeagueCommands
import com.evtator.pokemonleague.commands.UtilityCommands
import com.evtator.pokemonleague.config.ConfigManager
import com.evtator.pokemonleague.config.LeagueConfig
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.economy.EconomyManager
import com.evtator.pokemonleague.gym.GymHUD
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.hud.LeagueHUD
import com.evtator.pokemonleague.integration.FTBQuestsIntegration
import com.evtator.pokemonleague.inventory.InventoryLockHandler
import com.evtator.pokemonleague.inventory.InventoryManager
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.ranked.RankedCommands
import com.evtator.pokemonleague.ranked.RankedInvitationManager
import com.evtator.pokemonleague.ranked.RankedManager
import com.evtator.pokemonleague.ranked.RankedQueue
import com.evtator.pokemonleague.ranked.RankedRewards
import com.evtator.pokemonleague.spectator.LeagueSpectatorManager
import com.evtator.pokemonleague.stats.PlayerStatsManager
import com.evtator.pokemonleague.tournament.TournamentCommands
import com.evtator.pokemonleague.tournament.TournamentManager

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Pokemon League Competitive Mod
 *
 * Main mod entry point: loads configuration, registers commands and
 * wires up server lifecycle and player connection events.
 */
object PokemonLeagueMod : ModInitializer {
	const val MOD_ID = "pokemonleague"
	val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

	/**
	 * Set in onInitialize; reading it before then throws UninitializedPropertyAccessException.
	 * reloadConfig replaces it with a new instance, so holders of an old reference keep the old
	 * values.
	 */
	lateinit var config: LeagueConfig

	override fun onInitialize() {
		LOGGER.info("Initializing Pokemon League Mod...")

		// Initialize configuration
		ConfigManager.initialize()
		// Loaded only after ConfigManager.initialize() has run.
		config = LeagueConfig.load()

		LOGGER.info("Configuration loaded: ${config.stages.size} stages configured")

		// Register commands when they become available
		CommandRegistrationCallback.EVENT.register { dispatcher, registryAccess, environment ->
			LeagueCommands.register(dispatcher)
			RankedCommands.register(dispatcher)
			TournamentCommands.register(dispatcher)
			UtilityCommands.register(dispatcher)
			LOGGER.info("Commands registered")
		}

		// Handle server started event
		ServerLifecycleEvents.SERVER_STARTED.register { server ->
			BattleResultHandler.register()
			LOGGER.info("Battle event listeners registered")

			// Initialize league manager when server is ready
			com.evtator.pokemonleague.league.LeagueManager.initialize(server)

			// Initialize economy manager
			EconomyManager.initialize()

			// Load player stats
			PlayerStatsManager.load()
			LOGGER.info("Player stats loaded")

			// Load player profiles
			PlayerProfileManager.load()
			LOGGER.info("Player profiles loaded")

			// Initialize gym manager
			GymManager.initialize(server)
			LOGGER.info("Gym Manager initialized")

			// Initialize HUDs
			LeagueHUD.initialize(server)
			LOGGER.info("League HUD initialized")
			GymHUD.initialize(server)
			LOGGER.info("Gym HUDs initialized")

			// Initialize duel manager
			DuelManager.initialize(server)
			LOGGER.info("Duel Manager initialized")

			// Initialize ranked league manager
			RankedManager.initialize(server)
			LOGGER.info("Ranked Manager initialized")

			// Initialize ranked invitation manager
			RankedInvitationManager.startExpirationChecker()
			LOGGER.info("Ranked Invitation Manager initialized")

			// Initialize inventory lock handler
			InventoryLockHandler.initialize()
			LOGGER.info("Inventory Lock Handler initialized")

			// Initialize tournament manager
			TournamentManager.initialize(server)
			LOGGER.info("Tournament Manager initialized")

			// Initialize FTB Quests integration
			FTBQuestsIntegration.initialize(server)
			LOGGER.info("FTB Quests Integration initialized")

			LOGGER.info("League Manager initialized")
		}

		// Handle server stopping event
		ServerLifecycleEvents.SERVER_STOPPING.register { server ->
			// Shutdown HUDs first
			LeagueHUD.shutdown()
			GymHUD.shutdown()

			// Shutdown FTB Quests integration
			FTBQuestsIntegration.shutdown()

			// Shutdown tournament manager
			TournamentManager.shutdown()

			// Clean up ranked invitations
			RankedInvitationManager.clearAll()

			// Clean up ranked manager
			RankedManager.shutdown()

			// Clean up duel manager
			DuelManager.shutdown()

			// Clean up gym manager
			GymManager.shutdown()

			// Clean up league manager
			com.evtator.pokemonleague.league.LeagueManager.shutdown()

			// Clean up inventory manager and handler
			InventoryManager.clearAll()
			// The saved inventories are cleared at shutdown. A player still offline then has
			// nothing to restore on the next start unless InventoryManager keeps them elsewhere.
			InventoryLockHandler.shutdown()

			// Save and shutdown player profiles
			PlayerProfileManager.flushAllPlaytimes()
			// Playtimes are flushed first so the saved profiles include the current sessions.
			PlayerProfileManager.save()

			LOGGER.info("League Manager shutdown")
		}

		// Register connection listeners for reconnection handling
		ServerPlayConnectionEvents.JOIN.register { handler, sender, server ->
			val player = handler.field_14140

			// Load player profile
			PlayerProfileManager.onPlayerJoin(player.method_5667(), player.method_5477().string)

			// Tournament players are handled exclusively by the tournament manager
			if (TournamentManager.isPlayerInTournament(player.method_5667())) {
				TournamentManager.handlePlayerReconnect(player)
				LOGGER.info("Tournament player reconnected: ${player.method_5477().string}")
				// The early return means tournament players skip the league teleport, inventory
				// restore and pending ranked rewards below. Those stay queued until a join outside
				// a tournament.
				return@register
			}

			// Regular league player reconnection
			// Check if player needs reconnection handling
			if (LeagueManager.needsTeleportOnReconnect(player.method_5667())) {
				// The teleport runs before the inventory restore, so the saved items are given
				// back at the reconnect destination.
				LeagueManager.handlePlayerReconnect(player)
			}

			// Restore saved inventory
			if (InventoryManager.hasSavedInventory(player.method_5667())) {
				InventoryManager.restoreInventory(player)
				LOGGER.info("Restored saved inventory for reconnecting player ${player.method_5477().string}")
			}

			// Give pending ranked rewards
			RankedRewards.givePendingRewards(player)
		}

		// A right click on the receptionist opens the league menu
		net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register { player, _, _, entity, _ ->
			if (player is net.minecraft.class_3222 && entity is com.cobblemon.mod.common.entity.npc.NPCEntity &&
				com.evtator.pokemonleague.npc.ReceptionistNPC.handleInteraction(player, entity)) net.minecraft.class_1269.field_5812
			else net.minecraft.class_1269.field_5811
		}

		// Unlike JOIN, there is no early return here. A player active in several systems at once
		// is handed to each of them in turn.
		ServerPlayConnectionEvents.DISCONNECT.register { handler, server ->
			val player = handler.field_14140

			// Update player profile
			PlayerProfileManager.onPlayerDisconnect(player.method_5667())

			// Handle disconnection from active sessions
			if (LeagueManager.isPlayerActive(player.method_5667())) {
				// The profile is updated before any session handling, so it runs for every
				// disconnect.
				LeagueManager.handlePlayerDisconnect(player)
			}

			// Handle disconnection from gym sessions
			if (GymManager.isPlayerActive(player.method_5667())) {
				GymManager.handlePlayerDisconnect(player)
			}

			// Handle disconnection from duel sessions
			if (DuelManager.isPlayerInDuel(player.method_5667()) || DuelManager.hasPlayerPendingInvite(player.method_5667())) {
				DuelManager.handlePlayerDisconnect(player)
			}

			// Handle disconnection from ranked sessions
			if (RankedQueue.isInQueue(player.method_5667()) || RankedManager.isPlayerInSession(player.method_5667())) {
				RankedManager.handlePlayerDisconnect(player)
			}

			// Handle disconnection from ranked invitations
			if (RankedInvitationManager.hasPendingInvite(player.method_5667()) ||
				RankedInvitationManager.hasSentInvite(player.method_5667())) {
				// Either direction of invitation counts, so invites sent to or by the leaving
				// player are both handled.
				RankedInvitationManager.handlePlayerDisconnect(player.method_5667())
			}

			// Remove from spectator tracking
			LeagueSpectatorManager.removeSpectator(player)
			com.evtator.pokemonleague.duel.DuelSpectatorManager.handlePlayerDisconnect(player)
			TournamentManager.removeTournamentSpectator(player)

			// Handle disconnection from tournament
			if (TournamentManager.isPlayerInTournament(player.method_5667())) {
				// Checked last here, while JOIN checks the tournament first. Managers above may
				// already have acted on a tournament player.
				TournamentManager.handlePlayerDisconnect(player)
			}

			// Inventory is not cleared on disconnect; it is restored when the player logs back in
		}

		LOGGER.info("Pokemon League Mod initialized successfully!")
	}

	/**
	 * Reload configuration and propagate it to the managers
	 */
	fun reloadConfig() {
		// The config is reassigned before the managers reload, so any manager reading
		// PokemonLeagueMod.config during its reload sees the new values. LeagueManager and the
		// HUDs are not reloaded here.
		config = LeagueConfig.load()
		GymManager.reloadConfig()
		DuelManager.reloadConfig()
		RankedManager.reloadConfig()
		TournamentManager.reloadConfig()
		EconomyManager.reloadConfig()
		LOGGER.info("Configuration reloaded")
	}
}
