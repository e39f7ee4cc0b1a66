/*
 * Hooks a raid-recovery helper into the server lifecycle and adds an operator command tree around
 * it. Initialization loads French species names, then registers callbacks: server start
 * initializes RaidRecoveryManager and builds the English→French map, and every server tick, player
 * join and server stop is forwarded to the same manager. The /raidfix command has recover, status
 * and forceclose subcommands. Status and forceclose read the raid helper's ACTIVE_RAIDS map, and
 * recover and forceclose both hand players to RaidRecoveryManager.recoverPlayer.
 */
package fr.zalmevio.raiddensfix

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2561
import net.minecraft.class_3222
import org.slf4j.LoggerFactory

object RaidDensFixMod : ModInitializer {
    /**
     * Uses the same logger name as SpeciesTranslationService, so both objects log under
     * RaidDensFix.
     */
    private val LOGGER = LoggerFactory.getLogger("RaidDensFix")

    override fun onInitialize() {
        LOGGER.info("[RaidDensFix] Initializing Raid Dens Fix mod v1.0.0")

        // ── 1. Load French species translations ──
        SpeciesTranslationService.load()

        // ── 2. Server started: init recovery + build translation map ──
        ServerLifecycleEvents.SERVER_STARTED.register { server ->
            RaidRecoveryManager.init(server)
            // Runs after load() from onInitialize has finished. If load() found no lang file or
            // failed, loaded stays false and this call maps nothing, so later lookups return the
            // English name unchanged.
            SpeciesTranslationService.buildEnglishMap()
            LOGGER.info("[RaidDensFix] Recovery manager initialized")
        }

        // ── 3. Server stopping: notify the recovery manager ──
        ServerLifecycleEvents.SERVER_STOPPING.register {
            RaidRecoveryManager.onServerClose()
        }

        // ── 4. Server tick: let the recovery manager run its checks ──
        ServerTickEvents.END_SERVER_TICK.register { server ->
            RaidRecoveryManager.tick(server)
        }

        // ── 5. Player join: hand the player to the recovery manager ──
        ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
            val player = handler.field_14140
            RaidRecoveryManager.onPlayerJoin(player)
        }

        // ── 6. Register commands ──
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            registerCommands(dispatcher)
        }

        LOGGER.info("[RaidDensFix] Raid Dens Fix mod initialized successfully")
    }

    private fun registerCommands(dispatcher: CommandDispatcher<class_2168>) {
        // The requires check sits on the root literal, so level 2 gates all three subcommands.
        // recover accepts an optional player argument. forceclose has no executes of its own and
        // needs its raidId argument.
        dispatcher.register(
            class_2170.method_9247("raidfix")
                .requires { it.method_9259(2) } // op level 2
                .then(
                    class_2170.method_9247("recover")
                        .then(
                            class_2170.method_9244("player", class_2186.method_9305())
                                .executes { context ->
                                    val player = class_2186.method_9315(context, "player")
                                    // The Int returned by the helper becomes the command's result.
                                    // The recover and status helpers always return 1, and
                                    // forceCloseCommand returns 0 on failure.
                                    recoverCommand(context.source, player)
                                }
                        )
                        .executes { context ->
                            // Default: recover self
                            val player = context.source.method_9207()
                            recoverCommand(context.source, player)
                        }
                )
                .then(
                    class_2170.method_9247("status")
                        .executes { context ->
                            statusCommand(context.source)
                        }
                )
                .then(
                    class_2170.method_9247("forceclose")
                        .then(
                            class_2170.method_9244("raidId", StringArgumentType.string())
                                .executes { context ->
                                    val raidIdStr = StringArgumentType.getString(context, "raidId")
                                    // StringArgumentType.string() accepts an unquoted token
                                    // containing letters, digits and hyphens, so a UUID can be
                                    // typed without quotes. Conversion to a UUID happens in
                                    // forceCloseCommand.
                                    forceCloseCommand(context.source, raidIdStr)
                                }
                        )
                )
        )
    }

    /**
     * The player is recovered before any feedback is sent, and the result is 1 whatever
     * recoverPlayer does. Its second argument is true here and in forceclose, and false for every
     * status line.
     */
    private fun recoverCommand(source: class_2168, player: class_3222): Int {
        LOGGER.info("[RaidDensFix] /raidfix recover executed for {}", player.method_5477().getString())
        RaidRecoveryManager.recoverPlayer(player)
        source.method_9226({
            class_2561.method_43470("[Raid Fix] Recovery execute pour ${player.method_5477().getString()}")
                .method_27694 { it.method_36139(0x55FF55) }
        }, true)
        return 1
    }

    /**
     * Output order is a header, the count of ACTIVE_RAIDS, one line per raid, then the
     * raid-dimension section, then a footer. The result is always 1.
     */
    private fun statusCommand(source: class_2168): Int {
        val server = source.method_9211()
        val activeRaids = com.necro.raid.dens.common.raids.helpers.RaidHelper.ACTIVE_RAIDS

        source.method_9226({
            class_2561.method_43470("=== Raid Dens Fix - Status ===")
                .method_27694 { it.method_36139(0x55FFFF).method_10982(true) }
        }, false)

        // Active raids
        source.method_9226({
            class_2561.method_43470("Raids actifs: ${activeRaids.size}")
                .method_27694 { it.method_36139(0xFFFF55) }
        }, false)

        for ((uuid, instance) in activeRaids) {
            val boss = instance.raidBoss
            // Species names are shown as stored, not passed through SpeciesTranslationService. Any
            // null along boss, properties or species shows "Unknown".
            val speciesName = boss?.properties?.species ?: "Unknown"
            val players = instance.players.size
            val raidState = instance.raidState?.name ?: "UNKNOWN"
            source.method_9226({
                // The tier ordinal is shifted by one for display, so ordinal 0 prints as T1 and
                // ordinal 4 as T5. A null boss prints T?.
                class_2561.method_43470("  - $speciesName (T${boss?.tier?.ordinal?.plus(1) ?: "?"}) | $players joueurs | $raidState | $uuid")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            }, false)
        }

        // Players in raid_dimension
        val raidDim = com.necro.raid.dens.common.dimensions.ModDimensions.getRaidDimension(server)
        // When the raid dimension cannot be resolved, the whole player section is skipped but the
        // footer is still sent.
        if (raidDim != null) {
            val playersInRaid = raidDim.method_18456()
            source.method_9226({
                class_2561.method_43470("Joueurs dans raid_dimension: ${playersInRaid.size}")
                    .method_27694 { it.method_36139(0xFFFF55) }
            }, false)

            for (player in playersInRaid) {
                if (player == null) continue
                val battle = com.cobblemon.mod.common.battles.BattleRegistry.getBattleByParticipatingPlayer(player)
                val inBattle = battle != null
                val participant = com.necro.raid.dens.common.raids.helpers.RaidJoinHelper.getParticipant(player)
                val isParticipant = participant != null
                // Each player line combines three independent lookups: an active battle, a raid
                // participant entry, and a saved inventory. Only the battle lookup decides the
                // line's color.
                val hasInvSaved = com.necro.raid.dens.common.raids.helpers.RaidInventorySaveManager.hasSavedInventory(player)

                val battleStatus = if (inBattle) "EN COMBAT" else "PAS EN COMBAT"
                val color = if (inBattle) 0x55FF55 else 0xFF5555

                source.method_9226({
                    class_2561.method_43470("  - ${player.method_5477().getString()}: $battleStatus | participant=$isParticipant | inv_saved=$hasInvSaved")
                        .method_27694 { it.method_36139(color) }
                }, false)
            }
        }

        source.method_9226({
            class_2561.method_43470("--- Fin du status ---")
                .method_27694 { it.method_36139(0x55FFFF) }
        }, false)

        return 1
    }

    /**
     * A string that UUID.fromString rejects throws IllegalArgumentException, which is caught below
     * and returns 0. A well-formed id that is not in ACTIVE_RAIDS also returns 0, without a log
     * entry.
     */
    private fun forceCloseCommand(source: class_2168, raidIdStr: String): Int {
        try {
            val raidId = java.util.UUID.fromString(raidIdStr)

            val instance = com.necro.raid.dens.common.raids.helpers.RaidHelper.ACTIVE_RAIDS[raidId]
            if (instance == null) {
                source.method_9213(class_2561.method_43470("Raid $raidIdStr non trouve dans les raids actifs"))
                return 0
            }

            // Every non-null player is recovered before closeRaid runs. The loop walks a toList
            // snapshot, so changes to instance.players during recovery do not change which players
            // are visited.
            LOGGER.warn("[RaidDensFix] Force closing raid {} via /raidfix forceclose", raidIdStr)

            // Recover all players of the raid
            for (player in instance.players.toList()) {
                if (player != null) {
                    RaidRecoveryManager.recoverPlayer(player)
                }
            }

            // Force close
            instance.closeRaid(source.method_9211())

            source.method_9226({
                class_2561.method_43470("[Raid Fix] Raid $raidIdStr ferme de force. Tous les joueurs ont ete recuperes.")
                    .method_27694 { it.method_36139(0xFF5555) }
            }, true)

            return 1
        } catch (e: IllegalArgumentException) {
            source.method_9213(class_2561.method_43470("UUID invalide: $raidIdStr"))
            return 0
        }
    }
}
