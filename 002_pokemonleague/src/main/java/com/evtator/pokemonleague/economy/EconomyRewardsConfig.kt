/*
 * Reads and writes the economy reward amounts as pretty-printed JSON at
 * config/pokemonleague/economy_rewards.json, relative to the working directory. load writes a
 * default file when none exists, and falls back to defaults without touching the file when reading
 * or parsing fails.
 */
package com.evtator.pokemonleague.economy

import com.evtator.pokemonleague.PokemonLeagueMod
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Centralized config for all economy reward amounts.
 */
@Serializable
data class EconomyRewardsConfig(
    val gymRewards: GymRewardsConfig = GymRewardsConfig(),
    val leagueRewards: LeagueRewardsConfig = LeagueRewardsConfig(),
    val rankedRewards: RankedRewardsConfig = RankedRewardsConfig(),
    val duelRewards: DuelRewardsConfig = DuelRewardsConfig(),
    val tournamentRewards: TournamentRewardsConfig = TournamentRewardsConfig()
) {
    companion object {
        private val json = Json {
            prettyPrint = true
            // Every field is written, even when it equals its default, so the saved file lists all
            // amounts.
            encodeDefaults = true
            // Keys that match no field are skipped instead of failing the whole decode.
            ignoreUnknownKeys = true
        }

        /**
         * The directory is created on each call if absent, so save works before any load.
         */
        private fun getConfigPath(): Path {
            val configDir = Path.of("config", "pokemonleague")
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir)
            }
            return configDir.resolve("economy_rewards.json")
        }

        fun load(): EconomyRewardsConfig {
            val path = getConfigPath()
            return try {
                if (Files.exists(path)) {
                    val content = Files.readString(path)
                    // Fields missing from the file take their constructor defaults.
                    json.decodeFromString<EconomyRewardsConfig>(content)
                } else {
                    // A failed write is only logged inside save, so the defaults are still
                    // returned.
                    EconomyRewardsConfig().also { save(it) }
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to load economy rewards config, using defaults", e)
                EconomyRewardsConfig()
            }
        }

        fun save(config: EconomyRewardsConfig) {
            try {
                val path = getConfigPath()
                // Replaces the whole file's contents.
                Files.writeString(path, json.encodeToString(config))
                PokemonLeagueMod.LOGGER.info("Economy rewards config saved")
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to save economy rewards config", e)
            }
        }
    }
}
