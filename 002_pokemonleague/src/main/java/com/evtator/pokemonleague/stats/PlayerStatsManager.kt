/*
 * Keeps per-player league statistics in memory, keyed by UUID string, and persists them as
 * pretty-printed JSON in the config directory. load() replaces the whole map from disk. Each
 * record call fetches or creates the player's entry, updates it and then rewrites the full file.
 */
package com.evtator.pokemonleague.stats

import com.evtator.pokemonleague.PokemonLeagueMod
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

object PlayerStatsManager {
    /**
     * ignoreUnknownKeys lets files with extra fields still load; encodeDefaults also writes fields
     * left at default values.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    
    /**
     * Starts empty, so anything recorded before load() is replaced if a file exists.
     */
    private var statsData = StatsData()
    private val statsPath: Path
        get() = FabricLoader.getInstance().configDir.resolve("pokemonleague").resolve("player_stats.json")
    
    fun load() {
        val path = statsPath
        try {
            if (Files.exists(path)) {
                val content = Files.readString(path)
                // A file that exists but fails to parse falls to the catch and resets to empty,
                // and the next save overwrites it.
                statsData = json.decodeFromString<StatsData>(content)
                PokemonLeagueMod.LOGGER.info("Loaded stats for ${statsData.players.size} players")
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to load player stats", e)
            statsData = StatsData()
        }
    }
    
    fun save() {
        try {
            val path = statsPath
            // Needed on the first save, when the pokemonleague folder may not exist.
            Files.createDirectories(path.parent)
            Files.writeString(path, json.encodeToString(statsData))
        } catch (e: Exception) {
            // Failures are only logged, and the in-memory stats stay as they were.
            PokemonLeagueMod.LOGGER.error("Failed to save player stats", e)
        }
    }
    
    fun getOrCreateStats(playerId: UUID, playerName: String): PlayerStats {
        // Keyed by UUID, so a renamed player keeps one entry.
        val stats = statsData.players.getOrPut(playerId.toString()) {
            PlayerStats(playerId.toString(), playerName)
        }
        // Update name in case it changed
        stats.playerName = playerName
        return stats
    }
    
    fun recordAttempt(playerId: UUID, playerName: String) {
        val stats = getOrCreateStats(playerId, playerName)
        stats.recordAttempt()
        // Every record call rewrites the whole file at once.
        save()
    }
    
    fun recordFailure(playerId: UUID, playerName: String, stageReached: Int) {
        val stats = getOrCreateStats(playerId, playerName)
        stats.recordFailure(stageReached)
        save()
    }
    
    fun recordSuccess(playerId: UUID, playerName: String) {
        val stats = getOrCreateStats(playerId, playerName)
        stats.recordSuccess()
        save()
    }
    
    fun getTopPlayers(count: Int): List<PlayerStats> {
        // Ranks by attempts only; the stable sort keeps ties in map order, and a count above the
        // size returns everyone.
        return statsData.players.values
            .sortedByDescending { it.totalAttempts }
            .take(count)
    }
    
    fun getPlayerStats(playerId: UUID): PlayerStats? {
        // Returns null for unrecorded players without creating an entry.
        return statsData.players[playerId.toString()]
    }
}
