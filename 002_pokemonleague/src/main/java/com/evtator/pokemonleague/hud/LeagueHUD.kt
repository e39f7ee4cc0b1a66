/*
 * Keeps one tagged floating text entity in a server world that shows the current league challenger
 * and the top two players by stats. initialize stores the server and spawns at the configured
 * position. spawnHUD clears the tracked display and any tagged displays nearby, builds a new one,
 * fills its text and adds it to the world, while updateHUD rewrites the text in place. The server
 * and the tracked display are shared state, so initialize must run before spawnHUD can resolve a
 * world, and shutdown clears both.
 */
package com.evtator.pokemonleague.hud

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.LeagueConfig
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.stats.PlayerStatsManager
import java.lang.reflect.Modifier
import net.minecraft.class_1297
import net.minecraft.class_1299
import net.minecraft.class_238
import net.minecraft.class_2561
import net.minecraft.class_2940
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_8113
import net.minecraft.server.MinecraftServer

object LeagueHUD {
    /**
     * Every spawned display gets this tag, and the cleanup search matches on it, so displays
     * carrying a different tag are not found by that search.
     */
    private const val HUD_TAG = "pokemonleague_leaguehud"
    
    /**
     * Holds only the most recently spawned display; any earlier ones can be reached only through
     * the tag search.
     */
    private var textDisplayEntity: class_8113.class_8123? = null
    /**
     * Set by initialize and cleared by shutdown; while it is null, getLevel returns null and
     * spawnHUD gives up.
     */
    private var server: MinecraftServer? = null
    
    // Reflection-based accessor for the line width, taken as the second static private data accessor
    @Suppress("UNCHECKED_CAST")
    private val DATA_LINE_WIDTH: class_2940<Int>? by lazy {
        try {
            class_8113.class_8123::class.java.declaredFields
                .filter { Modifier.isStatic(it.modifiers) && Modifier.isPrivate(it.modifiers) }
                .mapNotNull { f ->
                    f.isAccessible = true
                    // Field values that are not accessors become null and are dropped, so drop(1)
                    // counts only accessor fields. The cast to Int is unchecked at runtime.
                    f.get(null) as? class_2940<*>
                }
                .drop(1)
                .firstOrNull() as? class_2940<Int>
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.warn("Could not find line width accessor for LeagueHUD", e)
            // A null result makes spawnHUD skip setting the width and keep the entity's default.
            null
        }
    }
    
    /**
     * Initialize the HUD system
     */
    fun initialize(server: MinecraftServer) {
        // Stored before spawning because spawnHUD resolves the world through this field.
        this.server = server
        val position = PokemonLeagueMod.config.hudPosition
        
        if (position != null) {
            spawnHUD(position)
            PokemonLeagueMod.LOGGER.info("HUD initialized at ${position.x}, ${position.y}, ${position.z}")
        }
    }
    
    /**
     * Shutdown the HUD system
     */
    fun shutdown() {
        removeHUD()
        server = null
    }
    
    /**
     * Spawn the HUD at the specified position
     */
    fun spawnHUD(position: Position) {
        // Remove existing HUD if present
        removeHUD()
        
        // The old HUD is already removed at this point, so a missing world leaves no HUD at all.
        val level = getLevel(position.world)
        if (level == null) {
            PokemonLeagueMod.LOGGER.error("Failed to spawn HUD: world ${position.world} not found")
            return
        }
        
        // Force chunk loading
        val chunkX = (position.x.toInt() shr 4)
        // Shifting right by 4 divides by 16 to get the chunk index: x = 37.5 truncates to 37 and
        // gives chunk 2.
        val chunkZ = (position.z.toInt() shr 4)
        level.method_8497(chunkX, chunkZ)
        
        // This runs after removeHUD, so every text display inside the box that carries the HUD tag
        // is removed.
        cleanupOrphanedDisplays(level, position)
        
        // Create TextDisplay entity
        val display = class_8113.class_8123(class_1299.field_42457, level).apply {
            method_5808(position.x, position.y, position.z, position.yaw, position.pitch)
            method_5780(HUD_TAG)
            method_48847(class_8113.class_8114.field_42409)
            
            // Set line width
            DATA_LINE_WIDTH?.let { method_5841().method_12778(it, 400) }
        }
        
        // The text is filled before the entity is added to the world, so it never appears empty.
        updateText(display)
        
        level.method_8649(display)
        
        textDisplayEntity = display
        PokemonLeagueMod.LOGGER.info("HUD spawned at ${position.x}, ${position.y}, ${position.z}")
    }
    
    /**
     * Remove the HUD
     */
    fun removeHUD() {
        textDisplayEntity?.let {
            it.method_5650(class_1297.class_5529.field_26999)
            PokemonLeagueMod.LOGGER.info("HUD removed")
        }
        textDisplayEntity = null
    }
    
    /**
     * Update the HUD text
     */
    fun updateHUD() {
        textDisplayEntity?.let { updateText(it) }
    }
    
    private fun updateText(display: class_8113.class_8123) {
        val activeSession = LeagueManager.getActiveSession()
        // Only two entries are requested, and the medal logic labels every entry after the first
        // as #2.
        val topPlayers = PlayerStatsManager.getTopPlayers(2)
        
        val text = buildString {
            appendLine("§6§l=== LIGUE POKEMON ===")
            appendLine()
            appendLine("§e§lChampion Actuel:")
            
            if (activeSession != null) {
                // The stage is always shown out of a fixed 7.
                appendLine("§a${activeSession.playerName} §7(Etage ${activeSession.currentStage}/7)")
            } else {
                appendLine("§7Aucun - Ligue libre")
            }
            
            appendLine()
            appendLine("§d§lClassement:")
            
            if (topPlayers.isEmpty()) {
                appendLine("§7Aucune statistique")
            } else {
                topPlayers.forEachIndexed { index, stats ->
                    val medal = if (index == 0) "§6#1" else "§7#2"
                    appendLine("$medal §f${stats.playerName}")
                    appendLine("  §7${stats.totalAttempts} tentatives, §c${stats.failedRuns} echoue, §a${stats.successfulRuns} reussis")
                }
            }
        }
        
        // Replaces the whole text on each call. buildString joins the lines with newlines and
        // leaves a trailing one.
        display.method_48911(class_2561.method_43470(text))
    }
    
    /**
     * Find and remove any TextDisplay entities near the HUD position that carry the HUD tag
     */
    private fun cleanupOrphanedDisplays(level: class_3218, position: Position) {
        // Search in a small radius around the HUD position
        val searchRadius = 5.0
        // The box spans 10 blocks on each axis, centred on the position; for example, x = 100
        // gives 95 to 105.
        val searchBox = class_238(
            position.x - searchRadius,
            position.y - searchRadius,
            position.z - searchRadius,
            position.x + searchRadius,
            position.y + searchRadius,
            position.z + searchRadius
        )
        
        val entities = level.method_8333(null, searchBox) { entity ->
            entity is class_8113.class_8123 &&
            entity.method_5752().contains(HUD_TAG)
        }
        
        if (entities.isNotEmpty()) {
            PokemonLeagueMod.LOGGER.info("Cleaning up ${entities.size} orphaned TextDisplay entities near League HUD at ${position.x}, ${position.y}, ${position.z}")
            entities.forEach { entity ->
                entity.method_5650(class_1297.class_5529.field_26999)
            }
        }
    }
    
    private fun getLevel(worldName: String): class_3218? {
        // Returns null when the name does not parse as an identifier or when initialize has not
        // run.
        val resourceLocation = class_2960.method_12829(worldName) ?: return null
        val server = this.server ?: return null
        // Matches the parsed identifier against the key of each world the server has loaded.
        return server.method_29435()
            .firstOrNull { it.method_29177() == resourceLocation }
            ?.let { server.method_3847(it) }
    }
    /**
     * Set a new HUD position and respawn
     */
    fun setHUDPosition(position: Position) {
        val newConfig = PokemonLeagueMod.config.copy(hudPosition = position)
        // The config is saved and reloaded before respawning so the stored position matches the
        // HUD, but the spawn uses the argument directly.
        LeagueConfig.save(newConfig)
        PokemonLeagueMod.reloadConfig()
        spawnHUD(position)
    }
}
