/*
 * Holds the ranked-mode settings (Elo, matchmaking phases, season, match timing, HUD position) and
 * stores them as JSON at a fixed relative path. load reads that file, or writes and returns
 * defaults when it is absent. Any load failure is logged and yields defaults without touching the
 * file. Changes to the mutable seasonData or leaderboardHudPosition persist only after save is
 * called.
 */
package com.evtator.pokemonleague.ranked

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class RankedConfig(
    // Base Elo
    val baseElo: Int = 100,
    
    // Elo changes
    val baseEloChange: Int = 25,
    val eloAdjustmentThreshold: Int = 50,
    val adjustedEloGainHigh: Int = 30,
    val adjustedEloGainLow: Int = 20,
    val adjustedEloLossHigh: Int = 30,
    val adjustedEloLossLow: Int = 20,
    
    // Matchmaking
    val matchmakingPhase1Duration: Int = 20,
    val matchmakingPhase2Duration: Int = 20,
    val eloRangePhase1: Int = 50,
    val levelRangePhase2: Int = 10,
    val queueProcessInterval: Int = 1,
    
    // Season
    val seasonDurationDays: Int = 7,
    var seasonData: SeasonData = SeasonData(),
    
    // Match Settings
    val countdownSeconds: Int = 5, // Countdown before match starts
    val teleportBackDelaySeconds: Int = 5, // Delay before teleporting back after match
    
    // HUD Position
    var leaderboardHudPosition: Position? = null
) {
    companion object {
        /**
         * Unknown keys in the file are skipped instead of failing the decode, and encodeDefaults
         * writes every field, so a saved file lists all settings.
         */
        private val json = Json { 
            prettyPrint = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private val configFile = File("config/pokemonleague/ranked_config.json")
        
        fun load(): RankedConfig {
            return try {
                if (configFile.exists()) {
                    // Keys missing from the file take the constructor defaults.
                    json.decodeFromString(configFile.readText())
                } else {
                    val defaultConfig = RankedConfig()
                    save(defaultConfig)
                    defaultConfig
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to load ranked config: ${e.message}")
                RankedConfig()
            }
        }
        
        fun save(config: RankedConfig) {
            try {
                // Creates config/pokemonleague first, because writeText fails if the directory is
                // missing; errors are logged, not thrown.
                configFile.parentFile?.mkdirs()
                configFile.writeText(json.encodeToString(config))
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to save ranked config: ${e.message}")
            }
        }
    }
}
