package com.evtator.pokemonleague.integration

import com.evtator.pokemonleague.PokemonLeagueMod
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Every completion method goes through completeTask. That method does nothing before initialize
 * has stored a server, and nothing after shutdown has cleared it.
 */
object FTBQuestsIntegration {

    private var server: MinecraftServer? = null
    private var ftbQuestsAvailable = false

    // Badge ID to FTB Quest task ID mapping
    private val badgeToTaskId = mapOf(
        "rock_badge" to "6A3F456296C76F7B",
        "cascade_badge" to "78EF8A20633D6778",
        "thunder_badge" to "0D4211D1708D34C8",
        "rainbow_badge" to "113BD595B6696781",
        "marsh_badge" to "7FCFCE5737597963",
        "volcano_badge" to "BADGE00000206"
    )

    // League quest task IDs
    private val leagueTaskIds = mapOf(
        "leagueChampion" to "189FAB85030BA551",
        "elite4Master" to "CC70000000000001"
    )

    // Ranked quest task IDs
    private val rankedTaskIds = mapOf(
        "bronzeRank" to "CC60000000000001",
        "silverRank" to "CC60000000000002",
        "goldRank" to "CC60000000000003"
    )

    // Duel quest task IDs
    private val duelTaskIds = mapOf(
        "duel5" to "23D9518F9843519A",
        "duel15" to "5BD38F34E23138FD",
        "duel30" to "3690581227245496"
    )

    // Ranked match quest task IDs
    private val rankedMatchTaskIds = mapOf(
        "ranked5" to "4A1B2C3D4E5F6A01",
        "ranked15" to "4A1B2C3D4E5F6A02",
        "ranked30" to "4A1B2C3D4E5F6A03"
    )

    // Tournament quest task IDs
    private val tournamentTaskIds = mapOf(
        "tournamentParticipant" to "CC18000000000001",
        "tournamentWinner" to "CC18000000000002"
    )

    // Legendary quest task IDs
    private val legendaryTaskIds = mapOf(
        "legendaryCapture1" to "CC90000000000001",
        "legendaryCapture3" to "CC90000000000002"
    )

    /**
     * Initialize the FTB Quests integration.
     * Quest tasks are completed through FTB Quests commands.
     */
    fun initialize(server: MinecraftServer) {
        this.server = server

        try {
            // Availability is not probed here. A command that fails is caught and logged
            // separately for each task in completeTask.
            ftbQuestsAvailable = true
            PokemonLeagueMod.LOGGER.info("FTBQuestsIntegration initialized - FTB Quests commands will be used")
        } catch (e: Exception) {
            ftbQuestsAvailable = false
            PokemonLeagueMod.LOGGER.warn("FTB Quests not detected, quest integration disabled")
        }
    }

    /**
     * Shutdown the FTB Quests integration.
     */
    fun shutdown() {
        // Only the server is cleared. The flag keeps its value, but completeTask still returns
        // early and isAvailable reports false until initialize runs again.
        server = null
    }

    /**
     * Complete a badge quest for a player.
     */
    fun completeBadgeQuest(player: class_3222, badgeId: String) {
        // A badge not in the map is logged and ignored, so no command is sent for it.
        val taskId = badgeToTaskId[badgeId]
        if (taskId == null) {
            PokemonLeagueMod.LOGGER.warn("Unknown badge ID for FTB Quest completion: $badgeId")
            return
        }
        completeTask(player, taskId, "Badge quest ($badgeId)")
    }

    /**
     * Complete the League Champion quest.
     */
    fun completeLeagueChampionQuest(player: class_3222) {
        leagueTaskIds["leagueChampion"]?.let { completeTask(player, it, "League Champion quest") }
    }

    /**
     * Complete the Elite 4 Master quest.
     */
    fun completeElite4MasterQuest(player: class_3222) {
        leagueTaskIds["elite4Master"]?.let { completeTask(player, it, "Elite 4 Master quest") }
    }

    /**
     * Complete a ranked rank quest (Bronze, Silver, or Gold).
     */
    fun completeRankedQuest(player: class_3222, rank: String) {
        // Matching ignores case, so "Gold" and "GOLD" both resolve. Any other rank completes
        // nothing and logs nothing.
        val taskId = when (rank.lowercase()) {
            "bronze" -> rankedTaskIds["bronzeRank"]
            "silver" -> rankedTaskIds["silverRank"]
            "gold" -> rankedTaskIds["goldRank"]
            else -> null
        }
        taskId?.let { completeTask(player, it, "Ranked $rank quest") }
    }

    /**
     * Check duel count and complete corresponding quests.
     * Call this with the player's totalDuels.
     */
    fun checkAndCompleteDuelQuests(player: class_3222, totalDuels: Int) {
        // The thresholds are not exclusive. A count of 30 sends all three tasks on every call, so
        // already reached tiers are sent again each time.
        if (totalDuels >= 5) {
            duelTaskIds["duel5"]?.let { completeTask(player, it, "Duel quest (5 duels)") }
        }
        if (totalDuels >= 15) {
            duelTaskIds["duel15"]?.let { completeTask(player, it, "Duel quest (15 duels)") }
        }
        if (totalDuels >= 30) {
            duelTaskIds["duel30"]?.let { completeTask(player, it, "Duel quest (30 duels)") }
        }
    }

    /**
     * Check ranked matches count and complete corresponding quests.
     * Call this with the player's total ranked match count.
     */
    fun checkAndCompleteRankedQuests(player: class_3222, totalRanked: Int) {
        // Same cumulative rule as the duel checks: 15 ranked matches sends both the 5 and the 15
        // task.
        if (totalRanked >= 5) {
            rankedMatchTaskIds["ranked5"]?.let { completeTask(player, it, "Ranked quest (5 ranked)") }
        }
        if (totalRanked >= 15) {
            rankedMatchTaskIds["ranked15"]?.let { completeTask(player, it, "Ranked quest (15 ranked)") }
        }
        if (totalRanked >= 30) {
            rankedMatchTaskIds["ranked30"]?.let { completeTask(player, it, "Ranked quest (30 ranked)") }
        }
    }

    /**
     * Complete tournament quest when player participates or wins.
     */
    fun completeTournamentQuest(player: class_3222, won: Boolean) {
        // A winner is sent only the winner task here, not the participant task as well.
        val taskId = if (won) {
            tournamentTaskIds["tournamentWinner"]
        } else {
            tournamentTaskIds["tournamentParticipant"]
        }
        taskId?.let { completeTask(player, it, if (won) "Tournament Winner quest" else "Tournament Participant quest") }
    }

    /**
     * Complete legendary capture quest.
     * Call this with the player's total legendary capture count.
     */
    fun completeLegendaryQuest(player: class_3222, count: Int) {
        // Only the highest tier reached is sent. A count of 3 or more sends legendaryCapture3
        // alone, so legendaryCapture1 is sent only by a call with count 1 or 2. A count of zero or
        // less sends nothing.
        val taskId = when {
            count >= 3 -> legendaryTaskIds["legendaryCapture3"]
            count >= 1 -> legendaryTaskIds["legendaryCapture1"]
            else -> null
        }
        taskId?.let { completeTask(player, it, "Legendary capture quest ($count)") }
    }

    /**
     * Internal method to complete a quest task for a player using command execution.
     */
    private fun completeTask(player: class_3222, taskId: String, description: String) {
        if (!ftbQuestsAvailable) {
            PokemonLeagueMod.LOGGER.debug("FTB Quests not available, skipping: $description")
            return
        }

        // A null server means initialize never ran or shutdown has run. The task is then dropped
        // without a log line.
        val srv = server ?: return

        // Dispatch errors are caught below, so a failed command only logs a warning and never
        // interrupts the caller.
        try {
            // Call FTB Quests change_progress command directly
            // Uses args: <player> <action> <task_id> where action is "complete"
            val command = "ftbquests change_progress ${player.method_5477().string} complete $taskId"

            // Execute silently as server console (permission level 4)
            val commandSource = srv.method_3739().method_9217().method_9206(4)
            srv.method_3734().method_9235().execute(command, commandSource)
            PokemonLeagueMod.LOGGER.info("Completed FTB Quest task for ${player.method_5477().string}: $description (task: $taskId)")
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.warn("Failed to complete FTB Quest task: $description - ${e.message}")
        }
    }

    /**
     * Check if FTB Quests integration is available.
     */
    fun isAvailable(): Boolean = ftbQuestsAvailable && server != null
}
