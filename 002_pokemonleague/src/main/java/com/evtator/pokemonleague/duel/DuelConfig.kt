/*
 * Holds the duel settings: invitation timeout, countdown length and an optional leaderboard HUD
 * position. It reads them from, and writes them to, a JSON file. load returns the settings and
 * creates the file with defaults on first run; save writes any instance out. Errors in either
 * method are logged and never thrown.
 */
package com.evtator.pokemonleague.duel

import com.evtator.pokemonleague.PokemonLeagueMod

import java.io.File

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class DuelConfig(
    /** Timeout in seconds for invitations (default: 120) */
    val invitationTimeoutSeconds: Int = 120,

    /** Countdown duration in seconds before duel starts (default: 5) */
    val countdownSeconds: Int = 5,

    /** HUD position for the leaderboard display */
    val leaderboardHudPosition: DuelHudPosition? = null
) {
    companion object {
        /**
         * Unknown keys in the file are skipped, and encodeDefaults makes every field, including a
         * null HUD position, appear in the saved JSON.
         */
        private val json = Json {
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /**
         * The path is relative, so the file's location depends on the process working directory.
         */
        private val configFile = File("config/pokemonleague/duel_config.json")

        fun load(): DuelConfig {
            return try {
                if (configFile.exists()) {
                    json.decodeFromString<DuelConfig>(configFile.readText())
                } else {
                    // On first run the defaults are written out; a failed write is logged inside
                    // save, and load still returns the defaults.
                    val config = DuelConfig()
                    save(config)
                    config
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to load duel config: ${e.message}")
                DuelConfig()
            }
        }

        fun save(config: DuelConfig) {
            try {
                // Creates any missing parent directories before the write.
                configFile.parentFile?.mkdirs()
                configFile.writeText(json.encodeToString(config))
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to save duel config: ${e.message}")
            }
        }
    }
}
