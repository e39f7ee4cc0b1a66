package com.evtator.pokemonleague.gym

import com.evtator.pokemonleague.PokemonLeagueMod
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GymConfig(
    val gyms: List<GymData> = defaultGyms()
) {
    companion object {
        private val json = Json {
            prettyPrint = true
            // Extra keys in the file are skipped instead of failing the whole load.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        private val configFile = File("config/pokemonleague/gym_config.json")

        /**
         * A missing file is created from the defaults. A read or parse failure logs the error and
         * returns the defaults without overwriting the bad file.
         */
        fun load(): GymConfig {
            return try {
                if (configFile.exists()) {
                    json.decodeFromString<GymConfig>(configFile.readText())
                } else {
                    val config = GymConfig()
                    save(config)
                    config
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to load gym config: ${e.message}")
                GymConfig()
            }
        }

        /**
         * Failures are only logged, so callers can't tell whether the write happened.
         */
        fun save(config: GymConfig) {
            try {
                configFile.parentFile?.mkdirs()
                configFile.writeText(json.encodeToString(config))
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to save gym config: ${e.message}")
            }
        }
    }

    fun getGym(gymId: String): GymData? {
        // If several gyms share an id, the first in list order wins. Returns null when none match.
        return gyms.find { it.gymId == gymId }
    }

    fun getGymByNumber(number: Int): GymData? {
        return gyms.find { it.gymNumber == number }
    }
}
