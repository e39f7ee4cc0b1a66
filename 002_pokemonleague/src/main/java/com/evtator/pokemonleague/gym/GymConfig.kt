/*
 * Holds the gym list read from a JSON file, with lookups by id or by number. load reads the file
 * when it exists. Otherwise it builds the default list and writes it out, so later runs read from
 * disk. Any exception while reading or decoding is logged and replaced by the defaults without
 * saving. save creates the parent directories and writes pretty-printed JSON, logging errors
 * rather than throwing. The six default gyms are chained through requiredBadge: each gym after the
 * first needs the previous gym's badgeId.
 */
package com.evtator.pokemonleague.gym

import com.evtator.pokemonleague.PokemonLeagueMod
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Because gyms has a default value, a JSON object with no gyms key decodes to the six defaults.
 * encodeDefaults below still writes the list out when it equals that default.
 */
@Serializable
data class GymConfig(
    val gyms: List<GymData> = defaultGyms()
) {
    companion object {
        /**
         * One Json instance is configured once and shared by load and save, so reading and writing
         * follow the same format rules.
         */
        private val json = Json {
            prettyPrint = true
            // Extra keys in a hand-edited file are skipped. Without this, the decode would fail,
            // land in load's catch and discard the whole file for the defaults.
            ignoreUnknownKeys = true
            // Without this, values equal to their defaults are omitted, so a fresh GymConfig()
            // would be written as {} and the file would show nothing to edit.
            encodeDefaults = true
        }

        /**
         * A relative path, so it resolves against the process working directory.
         */
        private val configFile = File("config/pokemonleague/gym_config.json")

        fun load(): GymConfig {
            return try {
                if (configFile.exists()) {
                    // A syntax error or a missing required field throws here and is handled by the
                    // catch below.
                    json.decodeFromString<GymConfig>(configFile.readText())
                } else {
                    val config = GymConfig()
                    // Writing the defaults makes the next load take the exists branch. If saving
                    // fails it only logs, and this call still returns the defaults.
                    save(config)
                    config
                }
            } catch (e: Exception) {
                PokemonLeagueMod.LOGGER.error("Failed to load gym config: ${e.message}")
                // The unreadable file is left on disk and nothing here overwrites it, so every
                // later load falls back the same way until the file is corrected or removed.
                GymConfig()
            }
        }

        fun save(config: GymConfig) {
            try {
                // parentFile is non-null for this path, so mkdirs creates the missing directories.
                // Its boolean result is ignored, and a failure surfaces as an exception from
                // writeText.
                configFile.parentFile?.mkdirs()
                // writeText replaces the whole file content, encoded as UTF-8.
                configFile.writeText(json.encodeToString(config))
            } catch (e: Exception) {
                // Only the message is logged, and the caller gets no signal that the write failed.
                PokemonLeagueMod.LOGGER.error("Failed to save gym config: ${e.message}")
            }
        }
    }

    fun getGym(gymId: String): GymData? {
        // find returns the first match, so a later entry with the same gymId is never returned. No
        // match yields null, which GymChestMenu.openMenu treats as an unknown gym.
        return gyms.find { it.gymId == gymId }
    }

    fun getGymByNumber(number: Int): GymData? {
        // The same first-match rule applies to gymNumber. Nothing here checks that numbers are
        // unique or contiguous.
        return gyms.find { it.gymNumber == number }
    }
}

/**
 * Each call builds new lists. Every gym has three trainers and a champion, an entryFee of 100_000
 * and a reward of 120_000 credits. The first gym's requiredBadge is null, and each later gym
 * requires the badgeId of the gym before it. Trainer levels rise by two within a gym and the
 * champion sits above them: for example, the rock trainers are 30, 32 and 34 and its champion is
 * 40. Each pokemon entry is a species name followed by a level=N property.
 */
internal fun defaultGyms(): List<GymData> = listOf(
    GymData(
        gymId = "rock",
        gymNumber = 1,
        gymName = "Arene Roche d'Argenta",
        type = "rock",
        championName = "Pierrette",
        badgeId = "rock_badge",
        badgeName = "Badge Roche",
        entryFee = 100_000,
        requiredBadge = null,
        rewards = GymRewards(credits = 120_000),
        trainers = listOf(
            TrainerData(
                name = "Randonneur Luc",
                title = "Randonneur",
                level = 30,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("geodude level=30", "onix level=32"),
            ),
            TrainerData(
                name = "Montagnard Pierre",
                title = "Montagnard",
                level = 32,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("graveler level=32", "rhyhorn level=33"),
            ),
            TrainerData(
                name = "Speleologue Marc",
                title = "Speleologue",
                level = 34,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("onix level=34", "geodude level=33", "graveler level=35"),
            ),
        ),
        champion = TrainerData(
            name = "Pierrette",
            title = "Championne d'Arene",
            level = 40,
            skill = 3,
            npcSkin = "cobblemon:standard",
            pokemon = listOf("golem level=40", "onix level=38", "rhyhorn level=39", "aerodactyl level=42"),
        ),
    ),
    GymData(
        gymId = "water",
        gymNumber = 2,
        gymName = "Arene Eau d'Azuria",
        type = "water",
        championName = "Ondine",
        badgeId = "cascade_badge",
        badgeName = "Badge Cascade",
        entryFee = 100_000,
        requiredBadge = "rock_badge",
        rewards = GymRewards(credits = 120_000),
        trainers = listOf(
            TrainerData(
                name = "Nageur Thomas",
                title = "Nageur",
                level = 35,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("horsea level=35", "shellder level=36"),
            ),
            TrainerData(
                name = "Nageuse Marie",
                title = "Nageuse",
                level = 37,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("staryu level=37", "seaking level=38"),
            ),
            TrainerData(
                name = "Pecheur Jacques",
                title = "Pecheur",
                level = 39,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("gyarados level=39", "poliwag level=37", "tentacool level=38"),
            ),
        ),
        champion = TrainerData(
            name = "Ondine",
            title = "Championne d'Arene",
            level = 45,
            skill = 3,
            npcSkin = "cobblemon:standard",
            pokemon = listOf("starmie level=45", "gyarados level=43", "lapras level=44", "vaporeon level=46"),
        ),
    ),
    GymData(
        gymId = "electric",
        gymNumber = 3,
        gymName = "Arene Electrik de Carmin",
        type = "electric",
        championName = "Major Bob",
        badgeId = "thunder_badge",
        badgeName = "Badge Foudre",
        entryFee = 100_000,
        requiredBadge = "cascade_badge",
        rewards = GymRewards(credits = 120_000),
        trainers = listOf(
            TrainerData(
                name = "Ingenieur Paul",
                title = "Ingenieur",
                level = 40,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("voltorb level=40", "magnemite level=41"),
            ),
            TrainerData(
                name = "Rocker Julien",
                title = "Rocker",
                level = 42,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("pikachu level=42", "electabuzz level=43"),
            ),
            TrainerData(
                name = "Scientifique Emma",
                title = "Scientifique",
                level = 44,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("electrode level=44", "magneton level=43", "jolteon level=45"),
            ),
        ),
        champion = TrainerData(
            name = "Major Bob",
            title = "Champion d'Arene",
            level = 50,
            skill = 3,
            npcSkin = "cobblemon:standard",
            pokemon = listOf("raichu level=50", "electabuzz level=48", "magneton level=49", "jolteon level=51"),
        ),
    ),
    GymData(
        gymId = "grass",
        gymNumber = 4,
        gymName = "Arene Plante de Celadopole",
        type = "grass",
        championName = "Erika",
        badgeId = "rainbow_badge",
        badgeName = "Badge Prisme",
        entryFee = 100_000,
        requiredBadge = "thunder_badge",
        rewards = GymRewards(credits = 120_000),
        trainers = listOf(
            TrainerData(
                name = "Botaniste Claire",
                title = "Botaniste",
                level = 45,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("bellsprout level=45", "oddish level=46"),
            ),
            TrainerData(
                name = "Jardiniere Sophie",
                title = "Jardiniere",
                level = 47,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("weepinbell level=47", "gloom level=48"),
            ),
            TrainerData(
                name = "Aromatherapeute Lea",
                title = "Aromatherapeute",
                level = 49,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("vileplume level=49", "tangela level=48", "exeggutor level=50"),
            ),
        ),
        champion = TrainerData(
            name = "Erika",
            title = "Championne d'Arene",
            level = 55,
            skill = 3,
            npcSkin = "cobblemon:standard",
            pokemon = listOf("vileplume level=55", "victreebel level=53", "tangela level=54", "leafeon level=56"),
        ),
    ),
    GymData(
        gymId = "psychic",
        gymNumber = 5,
        gymName = "Arene Psy de Safrania",
        type = "psychic",
        championName = "Morgane",
        badgeId = "marsh_badge",
        badgeName = "Badge Marais",
        entryFee = 100_000,
        requiredBadge = "rainbow_badge",
        rewards = GymRewards(credits = 120_000),
        trainers = listOf(
            TrainerData(
                name = "Medium Antoine",
                title = "Medium",
                level = 50,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("abra level=50", "drowzee level=51"),
            ),
            TrainerData(
                name = "Voyante Luna",
                title = "Voyante",
                level = 52,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("kadabra level=52", "hypno level=53"),
            ),
            TrainerData(
                name = "Telepathe Maxime",
                title = "Telepathe",
                level = 54,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("alakazam level=54", "mr. mime level=53", "espeon level=55"),
            ),
        ),
        champion = TrainerData(
            name = "Morgane",
            title = "Championne d'Arene",
            level = 60,
            skill = 3,
            npcSkin = "cobblemon:standard",
            pokemon = listOf("alakazam level=60", "hypno level=58", "mr. mime level=59", "espeon level=61"),
        ),
    ),
    GymData(
        gymId = "fire",
        gymNumber = 6,
        gymName = "Arene Feu de Cramois'ile",
        type = "fire",
        championName = "Auguste",
        badgeId = "volcano_badge",
        badgeName = "Badge Volcan",
        entryFee = 100_000,
        requiredBadge = "marsh_badge",
        rewards = GymRewards(credits = 120_000),
        trainers = listOf(
            TrainerData(
                name = "Pyromane Bruno",
                title = "Pyromane",
                level = 55,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("growlithe level=55", "vulpix level=56"),
            ),
            TrainerData(
                name = "Dresseur de Feu Marcus",
                title = "Dresseur de Feu",
                level = 57,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("arcanine level=57", "ninetales level=58"),
            ),
            TrainerData(
                name = "Scientifique Ignace",
                title = "Scientifique",
                level = 59,
                skill = 3,
                npcSkin = "cobblemon:standard",
                pokemon = listOf("magmar level=59", "rapidash level=58", "flareon level=60"),
            ),
        ),
        champion = TrainerData(
            name = "Auguste",
            title = "Champion d'Arene",
            level = 65,
            skill = 3,
            npcSkin = "cobblemon:standard",
            pokemon = listOf("arcanine level=63", "rapidash level=62", "magmar level=64", "ninetales level=65"),
        ),
    ),
)
