/*
 * Holds the tournament setup: four arena slots, six world positions and timing values in seconds.
 * It is read from and written to a pretty-printed JSON file under the Fabric config directory. The
 * companion's load builds an instance and writes one with defaults when the file is missing. The
 * query methods then report which arenas are usable and whether setup is complete.
 */
package com.evtator.pokemonleague.tournament

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader

/**
 * Tournament configuration
 * Stored in config/pokemonleague/tournament_config.json
 */
@Serializable
data class TournamentConfig(
    // Arena configurations
    val arenas: MutableList<TournamentArena> = mutableListOf(
        TournamentArena(arenaId = "arena_1"),
        TournamentArena(arenaId = "arena_2"),
        TournamentArena(arenaId = "arena_3"),
        TournamentArena(arenaId = "arena_4")
    ),

    // Key positions
    var waitingRoomPosition: Position = Position(
        world = "minecraft:overworld",
        x = 0.0,
        y = 64.0,
        z = 0.0
    ),

    var spectatorAreaPosition: Position = Position(
        world = "minecraft:overworld",
        x = 0.0,
        y = 64.0,
        z = 0.0
    ),

    var endZonePosition: Position = Position(
        world = "minecraft:overworld",
        x = 0.0,
        y = 64.0,
        z = 0.0
    ),

    // Podium positions
    var podiumFirst: Position = Position(
        world = "minecraft:overworld",
        x = 0.0,
        y = 64.0,
        z = 0.0
    ),

    var podiumSecond: Position = Position(
        world = "minecraft:overworld",
        x = 0.0,
        y = 64.0,
        z = 0.0
    ),

    var podiumThird: Position = Position(
        world = "minecraft:overworld",
        x = 0.0,
        y = 64.0,
        z = 0.0
    ),

    // Tournament settings
    val reconnectionTimeoutSeconds: Int = 120, // 2 minutes
    val countdownSeconds: Int = 5,
    val registrationBroadcastIntervalSeconds: Int = 60,

    // Celebrations
    val endCeremonyDurationSeconds: Int = 60,

    // Timing
    val betweenMatchesDelaySeconds: Int = 5
) {
    /**
     * Get arena by ID
     */
    fun getArena(arenaId: String): TournamentArena? {
        return arenas.find { it.arenaId == arenaId }
    }

    /**
     * Get arena by number (1-based)
     */
    fun getArenaByNumber(number: Int): TournamentArena? {
        // Numbers are 1-based, so 1 maps to index 0; 0, negative numbers or numbers past the list
        // size give null rather than throwing.
        return arenas.getOrNull(number - 1)
    }

    /**
     * Get all configured arenas
     */
    fun getConfiguredArenas(): List<TournamentArena> {
        // Keeps list order, so the result can be shorter than arenas and its indexes need not
        // match getArenaByNumber numbering.
        return arenas.filter { it.isConfigured }
    }

    /**
     * Check if minimum arenas are configured (at least 1)
     */
    fun hasMinimumArenas(): Boolean {
        return getConfiguredArenas().isNotEmpty()
    }

    /**
     * Check if all key positions are set (non-zero x coordinate)
     */
    fun isFullyConfigured(): Boolean {
        // Every default position has x 0.0, so a position counts as set only when its x differs
        // from 0.0; y, z and world are not checked.
        return hasMinimumArenas() &&
                waitingRoomPosition.x != 0.0 &&
                spectatorAreaPosition.x != 0.0 &&
                endZonePosition.x != 0.0 &&
                podiumFirst.x != 0.0 &&
                podiumSecond.x != 0.0 &&
                podiumThird.x != 0.0
    }

    companion object {
        /**
         * Shared by load and save so both use the same format settings.
         */
        private val json = Json {
            prettyPrint = true
            // Lets files with keys this class does not declare still load; keys absent from the
            // file take the constructor defaults.
            ignoreUnknownKeys = true
            // Writes every field, default or not, so the saved file lists all settings for hand
            // editing.
            encodeDefaults = true
        }

        /**
         * Get the config file path
         */
        private fun getConfigPath(): Path {
            val configDir = FabricLoader.getInstance().configDir
            return configDir.resolve("pokemonleague").resolve("tournament_config.json")
        }

        /**
         * Load config from disk, or create default if missing
         */
        fun load(): TournamentConfig {
            val path = getConfigPath()
            return try {
                // Only the missing-file branch writes to disk; an existing file is read as is.
                if (Files.exists(path)) {
                    val content = Files.readString(path)
                    json.decodeFromString<TournamentConfig>(content)
                } else {
                    // The default is saved before it is returned, so the next load reads this
                    // file.
                    val default = TournamentConfig()
                    save(default)
                    default
                }
            } catch (e: Exception) {
                // Any read or parse failure ends here; the file on disk is left untouched and an
                // unsaved default instance is returned.
                PokemonLeagueMod.LOGGER.error("Failed to load tournament config, using defaults", e)
                TournamentConfig()
            }
        }

        /**
         * Save config to disk
         */
        fun save(config: TournamentConfig) {
            val path = getConfigPath()
            try {
                // Creates the pokemonleague folder on first save; it does nothing if the folder
                // already exists.
                Files.createDirectories(path.parent)
                Files.writeString(path, json.encodeToString(config))
                PokemonLeagueMod.LOGGER.info("Tournament config saved")
            } catch (e: Exception) {
                // Failures are only logged, so callers cannot tell whether the write succeeded.
                PokemonLeagueMod.LOGGER.error("Failed to save tournament config", e)
            }
        }
    }
}
