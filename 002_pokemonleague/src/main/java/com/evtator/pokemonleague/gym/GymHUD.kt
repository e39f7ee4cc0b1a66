package com.evtator.pokemonleague.gym

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.profile.PlayerProfileManager
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1297
import net.minecraft.class_1299
import net.minecraft.class_238
import net.minecraft.class_2561
import net.minecraft.class_2940
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_8113
import net.minecraft.server.MinecraftServer

/**
 * Manages holographic HUD displays for gym statistics using TextDisplay entities
 * Shows gym info, current challenge, and top speedrun records
 */
object GymHUD {
    /**
     * Holds at most one display per gymId. spawnHUD replaces any earlier entry.
     */
    private val hudEntities = ConcurrentHashMap<String, class_8113.class_8123>() // gymId -> TextDisplay entity
    private var server: MinecraftServer? = null

    // Tag prefix to identify our HUD displays
    private const val HUD_TAG_PREFIX = "pokemonleague_gymhud_"

    // Look up the line width accessor reflectively
    private val DATA_LINE_WIDTH: class_2940<Int>? by lazy {
        try {
            // Collect the private static tracked-data fields of class_8123 (TextDisplay)
            val fields = class_8113.class_8123::class.java.declaredFields
                .filter { field ->
                    Modifier.isStatic(field.modifiers) &&
                    Modifier.isPrivate(field.modifiers)
                }
                .mapNotNull { field ->
                    field.isAccessible = true
                    // Fields whose value is not a class_2940 are dropped by the safe cast, so only
                    // tracked-data accessors remain in the list.
                    field.get(null) as? class_2940<*>
                }

            // The second one is taken as the line width accessor
            @Suppress("UNCHECKED_CAST")
            val lineWidth = fields.drop(1).firstOrNull() as? class_2940<Int>

            // Null when fewer than two accessors were found. The pick depends on the order that
            // declaredFields returns.
            lineWidth
        } catch (e: Exception) {
            // Any reflection failure ends here. spawnHUD then skips the width setting and still
            // spawns the display.
            PokemonLeagueMod.LOGGER.warn("Could not find line width accessor, text may wrap incorrectly", e)
            null
        }
    }

    /**
     * Initialize the HUD system and spawn all configured HUDs
     */
    fun initialize(server: MinecraftServer) {
        // Stored first because getLevel, used by spawnHUD, reads this field.
        this.server = server

        // Clean up ALL tagged entities from a previous server session
        cleanupAllTaggedDisplays(server)

        val gymConfig = GymManager.getGymConfig()

        gymConfig.gyms.forEach { gymData ->
            gymData.hudPosition?.let { spawnHUD(gymData.gymId, it) }
        }

        PokemonLeagueMod.LOGGER.info("GymHUD initialized with ${hudEntities.size} HUDs")
    }

    /**
     * Shutdown the HUD system and remove all HUDs
     */
    fun shutdown() {
        hudEntities.values.forEach { entity ->
            entity.method_5650(class_1297.class_5529.field_26999) // Discarded instead of KILLED
        }
        hudEntities.clear()
        // After this, getLevel returns null until initialize runs again.
        server = null
    }

    /**
     * Spawn a HUD display at the specified position
     */
    fun spawnHUD(gymId: String, position: Position) {
        // Discards any existing display for this gym first, so calling this again replaces the HUD
        // instead of adding a second one.
        removeHUD(gymId)

        val world = getLevel(position.world) ?: run {
            PokemonLeagueMod.LOGGER.error("Failed to spawn gym HUD: world ${position.world} not found")
            return
        }

        // Load the chunk at the position
        val chunkX = position.x.toInt() shr 4
        // shr 4 turns a block coordinate into a chunk coordinate, e.g. x=37.5 -> 37 -> chunk 2,
        // and -20 -> chunk -2.
        val chunkZ = position.z.toInt() shr 4
        world.method_8497(chunkX, chunkZ)

        // Clean up any orphaned TextDisplay entities at this location from previous sessions
        cleanupOrphanedDisplays(world, position, gymId)

        // Create TextDisplay entity
        val textDisplay = class_8113.class_8123(class_1299.field_42457, world)

        // Position the HUD
        textDisplay.method_5808(position.x, position.y, position.z, position.yaw, position.pitch)

        // Tag the entity to identify it as a gym HUD
        textDisplay.method_5780("${HUD_TAG_PREFIX}$gymId")

        // Configure HUD appearance
        textDisplay.method_48847(class_8113.class_8114.field_42409) // Billboard mode
        // Also set a wide line width so the text wraps less
        DATA_LINE_WIDTH?.let { accessor ->
            textDisplay.method_5841().method_12778(accessor, 400)
        }

        // Set initial text
        updateText(gymId, textDisplay)

        // Add to world
        world.method_8649(textDisplay)

        // Store reference
        hudEntities[gymId] = textDisplay

        PokemonLeagueMod.LOGGER.info(
            "Gym HUD spawned for '$gymId' at ${position.x}, ${position.y}, ${position.z}"
        )
    }

    /**
     * Remove a HUD display
     */
    fun removeHUD(gymId: String) {
        // Returns null when the gym has no HUD, so nothing is discarded or logged.
        hudEntities.remove(gymId)?.let { entity ->
            entity.method_5650(class_1297.class_5529.field_26999) // Discarded instead of KILLED
            PokemonLeagueMod.LOGGER.info("Gym HUD removed for '$gymId'")
        }
    }

    /**
     * Update all HUD displays with current data
     */
    fun updateAllHUDs() {
        hudEntities.forEach { (gymId, entity) ->
            updateText(gymId, entity)
        }
    }

    /**
     * Update a specific HUD display
     */
    fun updateHUD(gymId: String) {
        hudEntities[gymId]?.let { entity ->
            updateText(gymId, entity)
        }
    }

    /**
     * Update the text content of a HUD display
     */
    private fun updateText(gymId: String, entity: class_8113.class_8123) {
        // An unknown gymId leaves the current text unchanged.
        val gymData = GymManager.getGymConfig().getGym(gymId) ?: return
        val activeSession = GymManager.getActiveSessionForGym(gymId)
        val topSpeedPlayers = PlayerProfileManager.getTopPlayersBySpeed(count = 3, gymId = gymId)

        val lines = mutableListOf<String>()

        // Gym header
        lines.add("§6§l=== ${gymData.gymName.uppercase()} ===")
        lines.add("§7Type: §e${gymData.type.replaceFirstChar { it.uppercase() }}")
        // Empty strings become blank spacer lines once the list is joined with "\n".
        lines.add("")

        // Champion info
        lines.add("§d§lChampion: §f${gymData.championName}")
        lines.add("§7Badge: §b${gymData.badgeName}")
        lines.add("")

        // Current session
        lines.add("§e§lDefi en cours:")
        if (activeSession != null) {
            // Phases 1-3 are the trainers and 4 is the champion. Any other value is shown as a raw
            // number.
            val phaseText = when (activeSession.currentPhase) {
                1, 2, 3 -> "Dresseur ${activeSession.currentPhase}/3"
                4 -> "Champion"
                else -> "Phase ${activeSession.currentPhase}"
            }
            lines.add("§a${activeSession.playerName}")
            lines.add("§7($phaseText)")
        } else {
            lines.add("§7Aucun - Arene libre")
        }
        lines.add("")

        // Top speedrun records
        lines.add("§e§lRecords de vitesse:")
        if (topSpeedPlayers.isEmpty()) {
            lines.add("§7Aucun record")
        } else {
            // With limit 3, indices 0-2 each get their own colour.
            topSpeedPlayers.forEachIndexed { index, (profile, stats) ->
                val rankColor = when (index) {
                    0 -> "§6§l"  // Gold
                    1 -> "§f"    // White
                    2 -> "§7"    // Gray
                    else -> "§7"
                }
                val medal = when (index) {
                    0 -> "⭐ #1"
                    else -> "#${index + 1}"
                }

                // fastestTime must be non-null for every listed player, or the !! throws.
                val speedMs = stats.fastestTime!!
                // Example: 125000 ms -> 2 minutes, 5000 ms left -> 5 seconds -> "2m5s".
                // Milliseconds under a second are dropped.
                val minutes = speedMs / 60000
                val seconds = (speedMs % 60000) / 1000
                val timeString = "${minutes}m${seconds}s"

                lines.add("$rankColor$medal §f${profile.playerName} §a$timeString")
            }
        }

        // Convert lines to literal text using class_2561
        val text = lines.joinToString("\n")
        entity.method_48911(class_2561.method_43470(text))
    }

    /**
     * Clean up ALL tagged HUD displays from all worlds
     * This ensures no duplicates survive server restarts or crashes
     */
    private fun cleanupAllTaggedDisplays(server: MinecraftServer) {
        var totalRemoved = 0

        // Load chunks at known HUD positions across all worlds so entities can be found
        val hudPositions = GymManager.getGymConfig().gyms.mapNotNull { gym ->
            gym.hudPosition?.let { it to gym.gymId }
        }

        server.method_3738().forEach { world ->
            for ((pos, _) in hudPositions) {
                // Compares the dimension id as a string with the configured world name. Only
                // chunks of HUDs in this world are loaded.
                if (world.method_27983().method_29177().toString() == pos.world) {
                    val cx = pos.x.toInt() shr 4
                    val cz = pos.z.toInt() shr 4
                    world.method_8497(cx, cz)
                }
            }

            // Entities are collected first and discarded afterwards, so the entity iteration is
            // not modified while it runs.
            val toRemove = mutableListOf<class_1297>()

            world.method_27909().forEach { entity ->
                if (entity is class_8113.class_8123) {
                    // Matches any gym's prefix, so displays of gyms no longer in the config are
                    // removed as well.
                    val hasOurTag = entity.method_5752().any { tag -> tag.startsWith(HUD_TAG_PREFIX) }
                    if (hasOurTag) {
                        toRemove.add(entity)
                    }
                }
            }

            if (toRemove.isNotEmpty()) {
                PokemonLeagueMod.LOGGER.info("Removing ${toRemove.size} tagged gym HUD entities from ${world.method_27983().method_29177()}")
                toRemove.forEach { it.method_5650(class_1297.class_5529.field_26999) }
                totalRemoved += toRemove.size
            }
        }

        if (totalRemoved > 0) {
            PokemonLeagueMod.LOGGER.info("Global cleanup: removed $totalRemoved orphaned gym HUD entities total")
        }
    }

    /**
     * Clean up orphaned TextDisplay entities near the specified position
     * This handles cases where the server crashed and left display entities behind
     */
    private fun cleanupOrphanedDisplays(world: class_3218, position: Position, gymId: String) {
        // The box spans 10 blocks on each axis, centred on the HUD position.
        val searchRadius = 5.0
        val box = class_238(
            position.x - searchRadius, position.y - searchRadius, position.z - searchRadius,
            position.x + searchRadius, position.y + searchRadius, position.z + searchRadius
        )

        // Get the TextDisplay entities in the area that carry this gym's tag
        val entities = world.method_8333(
            null,
            box
        ) { entity ->
            entity is class_8113.class_8123 && entity.method_5752().contains("${HUD_TAG_PREFIX}$gymId")
        }

        if (entities.isNotEmpty()) {
            PokemonLeagueMod.LOGGER.info("Cleaning up ${entities.size} orphaned TextDisplay entities near ${position.x}, ${position.y}, ${position.z} for gym '$gymId'")
            entities.forEach { entity ->
                entity.method_5650(class_1297.class_5529.field_26999) // Discarded instead of KILLED
            }
        }
    }

    // ==================== HELPER METHODS ====================

    private fun getLevel(worldId: String): class_3218? {
        // An unparsable id, no stored server, or no matching dimension all return null, which
        // spawnHUD logs as a missing world.
        val location = class_2960.method_12829(worldId) ?: return null
        val resourceKey = server?.method_29435()
            ?.firstOrNull { it.method_29177() == location }
            ?: return null
        return server?.method_3847(resourceKey)
    }
}
