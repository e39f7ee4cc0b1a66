/*
 * Creates the mod's own folder under the Fabric loader's config directory and writes a one-time
 * README describing the config files, commands, badge and gym IDs, and progression rules. The
 * folder path is resolved lazily on first access and cached, so initialize, the README writer and
 * getConfigDirectory all use the same File. initialize must run before the README can be written,
 * because it is what creates the folder that the write needs. Reloading is passed on to
 * PokemonLeagueMod, and listConfigFiles returns fixed descriptions without reading the disk.
 */
package com.evtator.pokemonleague.config

import com.evtator.pokemonleague.PokemonLeagueMod
import java.io.File
import net.fabricmc.loader.api.FabricLoader

/**
 * Manages configuration file initialization and documentation
 */
object ConfigManager {

    /**
     * The loader is not queried until first use, such as the first call to initialize or
     * getConfigDirectory. After that the File is reused for the object's lifetime, and Kotlin's
     * default lazy makes that first computation synchronized.
     */
    private val configDir: File by lazy {
        // Resolves the subfolder "pokemonleague" against the loader's config Path, then converts
        // it to a File. The result is <loader config dir>/pokemonleague.
        FabricLoader.getInstance().configDir.resolve("pokemonleague").toFile()
    }

    /**
     * Initializes the configuration directory and creates the README file if needed
     */
    fun initialize() {
        // Ensure config directory exists
        if (!configDir.exists()) {
            // mkdirs also creates any missing parent directories, not just the last folder.
            configDir.mkdirs()
            // The absolute path is logged so the exact location on disk shows in the server log.
            PokemonLeagueMod.LOGGER.info("Created config directory: ${configDir.absolutePath}")
        }

        // Create README file explaining configuration
        createReadmeFile()

        // These two messages are logged on every call, whether or not the directory had to be
        // created.
        PokemonLeagueMod.LOGGER.info("Configuration manager initialized")
        PokemonLeagueMod.LOGGER.info("Config directory: ${configDir.absolutePath}")
    }

    /**
     * Creates a README file in the config directory explaining the files
     */
    private fun createReadmeFile() {
        // The README sits directly inside configDir, so it needs the directory that initialize
        // creates first.
        val readmeFile = File(configDir, "README.txt")
        // The file is written only when it is absent, so an existing README, including one an
        // admin has edited, is never overwritten. Deleting it makes the next initialize write it
        // again.
        if (!readmeFile.exists()) {
            // trimIndent drops the blank first and last lines of the raw string and removes the
            // shared leading indentation. Appending "\n" then gives the file a trailing newline,
            // and writeText uses UTF-8 by default.
            readmeFile.writeText(
                """
                Pokemon League Mod - Configuration Files
                ========================================

                This directory contains all configuration files for the Pokemon League mod.

                FILES:
                ------

                1. config.json
                   - Main league configuration
                   - Entry fee for the league
                   - Spawn/lobby position
                   - HUD position for league display
                   - 7 stages with champions, pokemon teams, rewards

                2. gym_config.json
                   - Configuration for the 5 Pokemon Gyms (Arenas)
                   - Each gym has: ID, name, type, champion, badge
                   - 3 trainers + 1 champion per gym (Gauntlet system)
                   - Entry fees and rewards per gym
                   - Spawn positions for player and NPCs
                   - HUD positions per gym

                3. player_stats.json
                   - Legacy statistics for the Pokemon League
                   - Tracks: attempts, failures, successes per player
                   - Used for league leaderboards

                4. player_profiles.json
                   - Complete player profiles
                   - Badge collection (5 gym badges)
                   - Statistics per gym
                   - Total credits earned/spent
                   - Battle win/loss counts

                COMMANDS:
                ---------

                League Commands:
                  /league - Open league menu
                  /league start - Enter the league
                  /league quit - Leave the league
                  /league status - Check league status
                  /league spectate - Spectate current player
                  /league admin reload - Reload configuration
                  /league admin setspawn player|npc <stage> - Set spawn positions
                  /league admin sethud - Set HUD position
                  /league admin forceend - Force end current session

                Gym Commands:
                  /gym admin menu <gymId> - Open gym menu (rock, water, electric, grass, psychic)
                  /gym quit - Quit current gym challenge
                  /gym status - Check gym status
                  /gym admin reload - Reload gym configuration
                  /gym admin setspawn <gymId> player|npc - Set spawn positions
                  /gym admin sethud <gymId> - Set gym HUD position
                  /gym admin removehud <gymId> - Remove gym HUD
                  /gym admin givebadge <player> <badgeId> - Give a badge to a player
                  /gym admin resetbadges <player> - Reset all badges for a player

                Menu Commands:
                  /menu - Open global player menu
                  /menu badges - Open badges submenu
                  /badges - Alias for /menu badges

                French Aliases:
                  /ligue - Alias for /league
                  /arene - Alias for /gym

                BADGE IDs:
                ----------
                  rock_badge - Badge Roche (Gym 1)
                  cascade_badge - Badge Cascade (Gym 2)
                  thunder_badge - Badge Foudre (Gym 3)
                  rainbow_badge - Badge Prisme (Gym 4)
                  marsh_badge - Badge Marais (Gym 5)

                GYM IDs:
                --------
                  rock - Arene Roche (Gym 1)
                  water - Arene Eau (Gym 2)
                  electric - Arene Electrik (Gym 3)
                  grass - Arene Plante (Gym 4)
                  psychic - Arene Psy (Gym 5)

                PROGRESSION:
                ------------
                  1. Complete Gym 1 (Rock) -> Earn Rock Badge
                  2. Complete Gym 2 (Water) -> Earn Cascade Badge (requires Rock Badge)
                  3. Complete Gym 3 (Electric) -> Earn Thunder Badge (requires Cascade Badge)
                  4. Complete Gym 4 (Grass) -> Earn Rainbow Badge (requires Thunder Badge)
                  5. Complete Gym 5 (Psychic) -> Earn Marsh Badge (requires Rainbow Badge)
                  6. Access Pokemon League (requires all 5 badges)

                GAUNTLET SYSTEM:
                ----------------
                  Each gym challenge consists of:
                  - Phase 1-3: Fight 3 trainers WITHOUT healing between fights
                  - Phase 4: Fight the Champion (full heal before this phase)

                  If you lose at any phase, you are ejected and lose your entry fee.
                """.trimIndent() + "\n"
            )
            // Logged only when the README was actually created on this call.
            PokemonLeagueMod.LOGGER.info("Created README.txt in config directory")
        }
    }

    /**
     * Reloads all configuration files
     */
    fun reloadAll() {
        // This object holds no config values of its own, so reloading is passed entirely to
        // PokemonLeagueMod. It does not recreate the directory or the README.
        PokemonLeagueMod.reloadConfig()
        PokemonLeagueMod.LOGGER.info("All configurations reloaded")
    }

    /**
     * Gets the config directory
     */
    fun getConfigDirectory(): File = configDir

    /**
     * Lists all config files
     */
    fun listConfigFiles(): List<String> {
        // The list is fixed and does not check that the files exist on disk. Its order matches the
        // numbering in the README's FILES section.
        return listOf(
            "config.json - League configuration",
            "gym_config.json - Gym/Arena configuration",
            "player_stats.json - Legacy player statistics",
            "player_profiles.json - Player profiles and badges"
        )
    }
}
