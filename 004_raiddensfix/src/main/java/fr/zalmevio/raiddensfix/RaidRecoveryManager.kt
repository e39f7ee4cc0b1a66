/*
 * Recovers players who are left in a raid dimension when a raid breaks down, driven by a call to
 * tick() on every server tick. tick() runs three checks off the overworld clock. First, it checks
 * the one-shot per-player deadlines set by scheduleWatchdog. Every 20 ticks it checks stalls: it
 * compares each raid battle's turn number with when that turn was first seen, and pushes commands
 * into Showdown. Every 200 ticks it scans for players in the raid dimension who have no battle,
 * live raid or ready check. recoverPlayer teleports such players to the position stored by
 * persistInventoryToDisk and then restores their inventory from memory or from that file. init
 * must run first, because every disk method returns early while the backup directory is null.
 */
package fr.zalmevio.raiddensfix

import com.cobblemon.mod.common.battles.BattleRegistry
import com.cobblemon.mod.common.battles.runner.ShowdownService
import com.necro.raid.dens.common.data.dimension.RaidRegion
import com.necro.raid.dens.common.dimensions.ModDimensions
import com.necro.raid.dens.common.raids.helpers.RaidHelper
import com.necro.raid.dens.common.raids.helpers.RaidInventorySaveManager
import com.necro.raid.dens.common.raids.helpers.RaidJoinHelper
import com.necro.raid.dens.common.raids.helpers.RaidReadyManager
import com.necro.raid.dens.common.util.RaidUtils
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_1799
import net.minecraft.class_1934
import net.minecraft.class_2487
import net.minecraft.class_2499
import net.minecraft.class_2505
import net.minecraft.class_2507
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_5218
import net.minecraft.class_5321
import net.minecraft.class_7923
import net.minecraft.class_7924
import net.minecraft.server.MinecraftServer
import org.slf4j.LoggerFactory

/**
 * Server-side recovery manager.
 *
 * Detects players left in the raid dimension without a battle and stalled raid
 * battles, teleports stuck players home, and keeps on-disk inventory backups
 * that are restored on recovery or on the next join.
 */
object RaidRecoveryManager {

    private val LOGGER = LoggerFactory.getLogger("RaidDensFix")

    /**
     * The registry namespace isRaidItem compares against. An item whose registry id uses this
     * namespace counts as a raid item, whatever its path.
     */
    private const val RAID_NAMESPACE = "cobblemonraiddens"

    /**
     * Maps a player UUID to the overworld tick at which that player is checked. An entry is
     * removed when it fires or is cancelled, and while it exists scanForStuckPlayers leaves that
     * player alone.
     */
    private val watchdogTimers = ConcurrentHashMap<UUID, Long>()
    /**
     * For each player, the inventory slot index and stack of every raid item found by
     * saveRaidItems. restoreRaidItems takes the entry out when it uses it.
     */
    private val savedRaidItems = ConcurrentHashMap<UUID, MutableList<Pair<Int, class_1799>>>()

    /**
     * Maps a battle id to the pair (turn number, tick at which that turn was first seen). The
     * stall timer restarts whenever the turn number changes or a forced dispatch is sent.
     */
    private val battleTurnTracker = ConcurrentHashMap<UUID, Pair<Int, Long>>()
    /**
     * Maps a battle id to the pair (turn number, forced dispatches tried on that turn). The count
     * starts again at 1 when the stored turn differs from the current one.
     */
    private val unstallAttempts = ConcurrentHashMap<UUID, Pair<Int, Int>>()

    /**
     * A fourth stall on the same turn ends the battle instead of trying another dispatch.
     */
    private const val MAX_UNSTALL_ATTEMPTS = 3

    /**
     * Maps a player UUID to the tick of that player's last recovery by the periodic scan. Only
     * scanForStuckPlayers reads it, and only onServerClose clears it.
     */
    private val recoveredPlayers = ConcurrentHashMap<UUID, Long>()
    /**
     * 600 ticks, which is 30 seconds at the normal rate of 20 ticks per second.
     */
    private const val RECOVERY_COOLDOWN_TICKS = 600L

    /**
     * On turn 0 or 1 a battle counts as stalled after 40 ticks with no turn change. Because checks
     * run every 20 ticks, the real delay can be somewhat longer.
     */
    private const val STALL_THRESHOLD_TURN1_TICKS = 40L
    /**
     * The stall limit for every turn after the first.
     */
    private const val STALL_THRESHOLD_TICKS = 100L

    /**
     * Null until init runs. Until then the disk methods return early, and recoverPlayer finds no
     * backup file.
     */
    private var inventoryBackupDir: Path? = null

    /**
     * Builds the inventories folder under the server path for class_5218.field_24188 and creates
     * it along with any missing parents; an existing folder is fine. It then only counts the
     * backup files already present, because restoring them happens when each player joins. If
     * creating the folder throws, the exception leaves init after inventoryBackupDir has already
     * been set.
     */
    fun init(server: MinecraftServer) {
        val worldDir = server.method_27050(class_5218.field_24188)
        inventoryBackupDir = worldDir.resolve("raiddensfix").resolve("inventories")
        Files.createDirectories(inventoryBackupDir!!)
        LOGGER.info("[RaidDensFix] Recovery manager initialized. Backup dir: {}", inventoryBackupDir)
        restorePersistedInventories(server)
    }

    /**
     * Sets a single check 100 ticks ahead. Calling it again for the same player replaces the old
     * deadline instead of adding a second one. For example, if scheduled at tick 5000, tick()
     * examines the player on the first call where the clock reads 5100 or more.
     */
    fun scheduleWatchdog(player: class_3222, currentTick: Long) {
        val checkTick = currentTick + 100L
        watchdogTimers[player.method_5667()] = checkTick
        LOGGER.debug("[RaidDensFix] Watchdog scheduled for {} at tick {}", player.method_5477().string, checkTick)
    }

    /**
     * Cancelling a deadline that does not exist does nothing and logs nothing.
     */
    fun cancelWatchdog(playerUuid: UUID) {
        if (watchdogTimers.remove(playerUuid) != null) {
            LOGGER.debug("[RaidDensFix] Watchdog cancelled for {}", playerUuid)
        }
    }

    /**
     * Meant to be called once per server tick. The tick count is read from the overworld, so the
     * checks below run on ticks that are exact multiples of 20 or 200, and a tick number that is
     * skipped misses its check.
     */
    fun tick(server: MinecraftServer) {
        val currentTick = server.method_30002().method_8510()

        if (watchdogTimers.isNotEmpty()) {
            // Expired entries are collected into a list first so that the map can be changed while
            // they are handled.
            val expired = watchdogTimers.entries.filter { it.value <= currentTick }
            for ((playerUuid, _) in expired) {
                watchdogTimers.remove(playerUuid)
                // A player who is offline is dropped without recovery, because the deadline has
                // already been removed.
                val player = server.method_3760().method_14602(playerUuid) ?: continue

                // A player who has already left the raid dimension needs nothing. A player still
                // inside is fine only while taking part in a battle.
                if (RaidUtils.isRaidDimension(player.method_37908())) {
                    val battle = BattleRegistry.getBattleByParticipatingPlayer(player)
                    if (battle != null) {
                        LOGGER.debug(
                            "[RaidDensFix] Player {} is in battle, watchdog OK",
                            player.method_5477().string
                        )
                } else {
                        LOGGER.warn(
                            "[RaidDensFix] Player {} is STUCK in raid dimension without battle! Initiating recovery.",
                            player.method_5477().string
                        )
                        recoverPlayer(player)
                    }
                }
            }
        }

        // Runs once per second at the normal tick rate. On ticks that are multiples of 200, both
        // this check and the scan below run.
        if (currentTick % 20L == 0L) {
            checkForStalledBattles(server, currentTick)
        }

        // The full scan of the raid dimension is a fallback for players that no watchdog covers.
        if (currentTick % 200L == 0L) {
            scanForStuckPlayers(server)
        }
    }

    /**
     * Detects raid battles whose turn number has stopped changing, sorts the actors' choice state
     * into one of five stall cases, and sends Showdown the input that case needs. After three
     * tries on the same turn it force-ends the battle. Raids that are finished and battles that
     * have ended are skipped.
     */
    private fun checkForStalledBattles(server: MinecraftServer, currentTick: Long) {
        for ((_, raidInstance) in RaidHelper.ACTIVE_RAIDS) {
            if (raidInstance.isFinished) continue
            for (battle in raidInstance.battles) {
                if (battle.ended) continue

                val battleId = battle.battleId
                val currentTurn = battle.turn
                val tracked = battleTurnTracker[battleId]

                // When a battle is seen for the first time, or its turn has moved on, the timer
                // only restarts; no judgement is made until a later check finds the same turn. For
                // example, if turn 3 is first seen at tick 1000, a check at tick 1100 finds 100
                // elapsed ticks and goes on to test the stall cases.
                if (tracked == null || tracked.first != currentTurn) {
                    battleTurnTracker[battleId] = Pair(currentTurn, currentTick)
                    continue
                }

                val ticksSinceTurnStart = currentTick - tracked.second
                val threshold = if (currentTurn <= 1) {
                    STALL_THRESHOLD_TURN1_TICKS
                } else {
                    STALL_THRESHOLD_TICKS
                }

                // Below the limit, the battle is still treated as progressing normally.
                if (ticksSinceTurnStart < threshold) continue

                try {
                    val raidSide1 = battle.side1
                    val raidSide2 = battle.side2

                    // Only the first actor on each side is looked at. side1 is taken to be the
                    // player and side2 the boss, and if either side has no actors the battle is
                    // skipped.
                    val raidPlayerActor = raidSide1.actors.firstOrNull() ?: continue
                    val bossActor = raidSide2.actors.firstOrNull() ?: continue

                    val playerMustChoose = raidPlayerActor.mustChoose
                    val bossMustChoose = bossActor.mustChoose
                    val playerHasResponses = raidPlayerActor.responses.isNotEmpty()
                    val bossHasResponses = bossActor.responses.isNotEmpty()

                    // While the player still has to choose, the battle is waiting on the player,
                    // so it never counts as a stall. Every case below therefore has this flag
                    // false.
                    if (playerMustChoose) continue

                    // Logs at most once per 100-tick window. The elapsed count is always a
                    // multiple of 20, because it is measured between checks, so only counts such
                    // as 100, 200 and 300 pass this test.
                    if (ticksSinceTurnStart >= 100L && ticksSinceTurnStart % 100L < 20L) {
                        LOGGER.info(
                            "[RaidDensFix] Battle {} turn {} stalled {}t: player(mustChoose={}, responses={}), boss(mustChoose={}, responses={})",
                            battleId, currentTurn, ticksSinceTurnStart,
                            playerMustChoose, raidPlayerActor.responses.size,
                            bossMustChoose, bossActor.responses.size
                        )
                    }

                    // The when below tests the cases in order, and the first match names the
                    // stall. Case 3 needs twice the limit, for example 200 ticks on turn 4. A
                    // state not listed is left alone and may be judged again on later checks. One
                    // example is a player with no responses and a boss with responses who does not
                    // have to choose.
                    val stallCase1 = !playerMustChoose && playerHasResponses && !bossHasResponses
                    val stallCase2 = !playerMustChoose && !bossMustChoose && !playerHasResponses && !bossHasResponses
                    val stallCase3 = !playerMustChoose && !bossMustChoose && playerHasResponses && bossHasResponses && ticksSinceTurnStart >= threshold * 2
                    val stallCase4 = !playerMustChoose && bossMustChoose && !playerHasResponses && !bossHasResponses
                    val stallCase5 = !playerMustChoose && bossMustChoose && bossHasResponses

                    val stallCaseName = when {
                        stallCase1 -> "boss_no_response"
                        stallCase2 -> "both_empty"
                        stallCase3 -> "both_responded_stuck"
                        stallCase4 -> "boss_must_choose_stuck"
                        stallCase5 -> "boss_response_stuck"
                        else -> null
                    }

                    if (stallCaseName != null) {
                        val trackedAttempts = unstallAttempts[battleId]
                        // Attempts count up only while the turn stays the same. A stall on a new
                        // turn starts again at 1.
                        val attempts = if (trackedAttempts != null && trackedAttempts.first == currentTurn) {
                            trackedAttempts.second + 1
                        } else {
                            1
                        }
                        unstallAttempts[battleId] = Pair(currentTurn, attempts)

                        // The fourth attempt on one turn ends the battle. Both trackers are
                        // dropped so that a later stall is counted from scratch. Any players left
                        // over are found by the periodic scan.
                        if (attempts > MAX_UNSTALL_ATTEMPTS) {
                            LOGGER.error(
                                "[RaidDensFix] STALL UNRECOVERABLE in battle {} (turn {}, {} attempts, case={}). Force-ending battle.",
                                battleId, currentTurn, attempts, stallCaseName
                            )
                            try {
                                battle.end()
                                LOGGER.info(
                                    "[RaidDensFix] Battle {} force-ended. Players will be recovered by periodic scan.",
                                    battleId
                                )
                            } catch (e: Exception) {
                                LOGGER.error(
                                    "[RaidDensFix] Failed to force-end battle {}: {}",
                                    battleId, e.message
                                )
                            }
                            battleTurnTracker.remove(battleId)
                            unstallAttempts.remove(battleId)
                            continue
                        }

                        LOGGER.warn(
                            "[RaidDensFix] STALL DETECTED in battle {} (turn {}, stalled for {} ticks, case={}, attempt {}/{}). Forcing unstall.",
                            battleId, currentTurn, ticksSinceTurnStart, stallCaseName, attempts, MAX_UNSTALL_ATTEMPTS
                        )

                        // The commands sent here are raw Showdown input lines for this battle, all
                        // addressed to p2, which this code treats as the boss side.
                        val showdown = com.cobblemon.mod.common.battles.runner.ShowdownService.service
                        when {
                            stallCase1 || stallCase2 || stallCase4 -> {
                                // If the boss has a choice pending, the code counts the enabled
                                // moves in its first active slot. It uses 4 when that count is
                                // unknown or the lookup throws, clamps the result to 1..4 and
                                // picks one at random. Example: two enabled moves gives move 1 or
                                // 2. Zero enabled moves is clamped to 1, so move 1 is sent.
                                if (bossMustChoose) {
                                    val bossMoveCount = try {
                                        bossActor.request?.active?.firstOrNull()?.moves?.count { !it.disabled }
                                            ?: 4
                                    } catch (e: Exception) {
                                        4
                                    }
                                    val moveIndex = (1..bossMoveCount.coerceIn(1, 4)).random()
                                    showdown.send(battleId, arrayOf(">p2 move $moveIndex"))
                                    LOGGER.info(
                                        "[RaidDensFix] Sent >p2 move {} to Showdown for battle {} (case={}, bossMustChoose=true, availableMoves={})",
                                        moveIndex, battleId, stallCaseName, bossMoveCount
                                    )
                                } else {
                                    // With no choice pending for the boss, a pass is sent instead
                                    // of a move.
                                    showdown.send(battleId, arrayOf(">p2 pass"))
                                    LOGGER.info(
                                        "[RaidDensFix] Sent >p2 pass to Showdown for battle {} (case={}, bossMustChoose=false)",
                                        battleId, stallCaseName
                                    )
                                }
                            }
                            stallCase3 -> {
                                try {
                                    // In case 3 both sides have already responded, so the battle
                                    // is only asked to dispatch the inputs it holds. A random boss
                                    // move is sent only if that call throws.
                                    battle.checkForInputDispatch()
                                    LOGGER.info(
                                        "[RaidDensFix] Forced checkForInputDispatch for battle {} (case={})",
                                        battleId, stallCaseName
                                    )
                                } catch (e: Exception) {
                                    LOGGER.warn(
                                        "[RaidDensFix] checkForInputDispatch failed for battle {} (case={}): {}",
                                        battleId, stallCaseName, e.message
                                    )
                                    // This fallback picks from 1 to 4 without checking how many
                                    // moves the boss has.
                                    val moveIndex = (1..4).random()
                                    showdown.send(battleId, arrayOf(">p2 move $moveIndex"))
                                    LOGGER.info(
                                        "[RaidDensFix] Fallback: sent >p2 move {} for battle {}",
                                        moveIndex, battleId
                                    )
                                }
                            }
                            stallCase5 -> {
                                try {
                                    // The boss's pending-choice flag is cleared before dispatch is
                                    // requested. If the dispatch then throws, the flag stays
                                    // cleared and a random move is sent.
                                    bossActor.mustChoose = false
                                    LOGGER.info(
                                        "[RaidDensFix] Set boss mustChoose=false for battle {} (had {} responses)",
                                        battleId, bossActor.responses.size
                                    )
                                    battle.checkForInputDispatch()
                                    LOGGER.info(
                                        "[RaidDensFix] checkForInputDispatch succeeded for battle {} (case={})",
                                        battleId, stallCaseName
                                    )
                                } catch (e: Exception) {
                                    LOGGER.warn(
                                        "[RaidDensFix] checkForInputDispatch failed for battle {} (case={}): {}. Sending >p2 move as fallback.",
                                        battleId, stallCaseName, e.message
                                    )
                                    val moveIndex = (1..4).random()
                                    showdown.send(battleId, arrayOf(">p2 move $moveIndex"))
                                    LOGGER.info(
                                        "[RaidDensFix] Fallback: sent >p2 move {} for battle {}",
                                        moveIndex, battleId
                                    )
                                }
                            }
                        }

                        // Restarting the timer gives the forced input one full limit to work
                        // before the next attempt, while the attempt count is kept. Example: turn
                        // 1 first seen at tick 1000 leads to attempts at ticks 1040, 1080 and
                        // 1120, and then a force-end at tick 1160.
                        battleTurnTracker[battleId] = Pair(currentTurn, currentTick)
                        LOGGER.info(
                            "[RaidDensFix] Forced dispatch for battle {} (case={}, attempt {}). Battle should now advance.",
                            battleId, stallCaseName, attempts
                        )
                    }
                } catch (e: Exception) {
                    // An error in one battle is logged, and the loop moves on to the next battle.
                    LOGGER.error(
                        "[RaidDensFix] Error checking stall for battle {}: {}",
                        battleId, e.message, e
                    )
                }
            }
        }

        // Drops trackers for any battle id that is not found as an unended battle in an active
        // raid, so that finished or vanished battles do not build up. This runs after the loop so
        // that no entry is removed while it is being read.
        battleTurnTracker.keys.removeIf { battleId ->
            RaidHelper.ACTIVE_RAIDS.values.none { raid ->
                raid.battles.any { it.battleId == battleId && !it.ended }
            }
        }
        unstallAttempts.keys.removeIf { battleId ->
            RaidHelper.ACTIVE_RAIDS.values.none { raid ->
                raid.battles.any { it.battleId == battleId && !it.ended }
            }
        }
    }

    /**
     * Recovers players in the raid dimension who have no pending watchdog, no battle, no live raid
     * and no ready check, and who have not been recovered by this scan within the cooldown. It
     * returns without doing anything when the raid dimension cannot be found.
     */
    private fun scanForStuckPlayers(server: MinecraftServer) {
        val raidWorld = ModDimensions.getRaidDimension(server) ?: return

        // The player list is copied because recoverPlayer moves players into other worlds while
        // the loop is still running.
        for (player in raidWorld.method_18456().toList()) {
            if (player == null) continue
            // A player with a deadline pending is left for the watchdog to handle.
            if (watchdogTimers.containsKey(player.method_5667())) continue

            val battle = BattleRegistry.getBattleByParticipatingPlayer(player)
            if (battle != null) continue

            // A participant whose raid is still in ACTIVE_RAIDS is waiting for a valid reason. A
            // participant whose raid is gone counts as stuck.
            val participant = RaidJoinHelper.getParticipant(player)
            if (participant != null) {
                val raidInstance = RaidHelper.ACTIVE_RAIDS[participant.raid()]
                if (raidInstance != null) {
                    continue
                }
            }

            if (RaidReadyManager.isInReadyCheck(player)) {
                continue
            }

            // Example: a player recovered at tick 2000 is skipped by the scans at ticks 2200 and
            // 2400, which are 200 and 400 ticks later, and can be recovered again at tick 2600.
            val currentTick = server.method_30002().method_8510()
            val lastRecovery = recoveredPlayers[player.method_5667()]
            if (lastRecovery != null && currentTick - lastRecovery < RECOVERY_COOLDOWN_TICKS) {
                continue
            }

            LOGGER.warn(
                "[RaidDensFix] Periodic scan: Player {} stuck in raid dimension. Recovering.",
                player.method_5477().string
            )
            // The tick is recorded before recovery, so the cooldown applies even if the recovery
            // goes badly.
            recoveredPlayers[player.method_5667()] = currentTick
            recoverPlayer(player)
        }
    }

    /**
     * Takes the player out of every raid structure, then teleports them using three options in
     * turn: the saved home position, the raid's own teleportFromRaid, and the overworld spawn.
     * After that it resets the game mode and restores the inventory, preferring the copy in memory
     * over the one on disk. The player is sent a chat message whatever the outcome, and any
     * teleport failure is only logged.
     */
    fun recoverPlayer(player: class_3222) {
        LOGGER.info("[RaidDensFix] === RECOVERING PLAYER: {} ===", player.method_5477().string)

        // Membership, queue entry and requests are cleared first, so the periodic scan no longer
        // sees the player as a participant whose raid is live.
        RaidJoinHelper.removeParticipant(player)
        RaidJoinHelper.removeFromQueue(player, true)
        RaidHelper.removeRequests(player.method_5667())

        // These defaults are never used for a teleport, because they only matter when hasHomePos
        // is true and that happens only after all four values have been read from the file.
        var tpDone = false
        var homeX = 0.0
        var homeY = 64.0
        var homeZ = 0.0
        var homeDimStr = "minecraft:overworld"
        var hasHomePos = false

        // This is the same path persistInventoryToDisk writes to. It is null when init has not
        // run.
        val backupFile = inventoryBackupDir?.resolve("${player.method_5667()}.dat")

        if (backupFile != null && Files.exists(backupFile)) {
            try {
                // Only HomeX is checked for. The other three keys are read on the assumption that
                // they are present, because persistInventoryToDisk always writes all four. A read
                // error leaves hasHomePos false.
                val nbt = class_2507.method_30613(backupFile, class_2505.method_53898())
                if (nbt.method_10545("HomeX")) {
                    homeX = nbt.method_10574("HomeX")
                    homeY = nbt.method_10574("HomeY")
                    homeZ = nbt.method_10574("HomeZ")
                    homeDimStr = nbt.method_10558("HomeDim")
                    hasHomePos = true
                    LOGGER.info(
                        "[RaidDensFix] Found saved home position for {}: ({}, {}, {}) in {}",
                        player.method_5477().string, "%.1f".format(homeX), "%.1f".format(homeY),
                        "%.1f".format(homeZ), homeDimStr
                    )
                }
            } catch (e: Exception) {
                LOGGER.error(
                    "[RaidDensFix] Failed to read home position from disk for {}",
                    player.method_5477().string, e
                )
            }
        }

        try {
            if (hasHomePos) {
                // The world key is rebuilt from the stored id string. If no world with that key is
                // loaded, homeWorld is null and the next option is tried.
                val homeDimKey = class_5321.method_29179(
                    class_7924.field_41223,
                    class_2960.method_60654(homeDimStr)
                )
                val homeWorld = player.field_13995.method_3847(homeDimKey)
                if (homeWorld != null) {
                    player.method_48105(
                        homeWorld, homeX, homeY, homeZ,
                        java.util.HashSet(), player.method_36454(), player.method_36455()
                    )
                    // Success is judged by which world the player is in afterwards. A teleport
                    // that leaves them in the raid dimension falls through to the next option.
                    tpDone = !RaidUtils.isRaidDimension(player.method_37908())
                    if (tpDone) {
                        LOGGER.info(
                            "[RaidDensFix] TP: {} sent to saved position ({}, {}, {}) in {}",
                            player.method_5477().string, "%.1f".format(homeX), "%.1f".format(homeY),
                            "%.1f".format(homeZ), homeDimStr
                        )
                    } else {
                        LOGGER.warn(
                            "[RaidDensFix] TP to saved position failed for {} (still in raid dim)",
                            player.method_5477().string
                        )
                    }
                }
            }

            // The second option, used when there was no saved home, its world was missing, or the
            // teleport there did not move the player.
            if (!tpDone) {
                try {
                    RaidHelper.teleportFromRaid(player)
                    tpDone = !RaidUtils.isRaidDimension(player.method_37908())
                    if (tpDone) {
                        LOGGER.info("[RaidDensFix] TP: {} sent back via teleportFromRaid()", player.method_5477().string)
                    }
                } catch (e: Exception) {
                    LOGGER.warn("[RaidDensFix] teleportFromRaid() failed for {}: {}", player.method_5477().string, e.message)
                }
            }

            // The last option is the overworld spawn point. The 0.5 offsets put the player in the
            // centre of the block, and the 1.0 offset puts them one block above the spawn height.
            if (!tpDone) {
                LOGGER.error(
                    "[RaidDensFix] CRITICAL: No saved position found for {}! Using overworld spawn as absolute last resort.",
                    player.method_5477().string
                )
                val overworld = player.field_13995.method_30002()
                val spawnPos = overworld.method_43126()
                player.method_48105(
                    overworld,
                    spawnPos.method_10263() + 0.5,
                    spawnPos.method_10264() + 1.0,
                    spawnPos.method_10260() + 0.5,
                    java.util.HashSet(), player.method_36454(), player.method_36455()
                )
                tpDone = !RaidUtils.isRaidDimension(player.method_37908())
            }
        } catch (e: Exception) {
            // An exception stops the remaining teleport options, but recovery still goes on with
            // the game mode and inventory steps.
            LOGGER.error(
                "[RaidDensFix] CRITICAL: Failed to TP {} out of raid dimension!",
                player.method_5477().string, e
            )
        }

        // Any game mode other than class_1934.field_9215, which the log reports as SURVIVAL, is
        // switched to it.
        if (player.field_13974.method_14257() != class_1934.field_9215) {
            LOGGER.info(
                "[RaidDensFix] Resetting gamemode for {} from {} to SURVIVAL",
                player.method_5477().string, player.field_13974.method_14257()
            )
            player.method_7336(class_1934.field_9215)
        }

        var invRestored = false
        // The copy held in memory by RaidInventorySaveManager wins. The disk file is used only
        // when there is no such copy.
        if (RaidInventorySaveManager.hasSavedInventory(player)) {
            RaidInventorySaveManager.restoreInventory(player)
            invRestored = true
            LOGGER.info("[RaidDensFix] Inventory restored from RAM for {}", player.method_5477().string)
        } else if (backupFile != null && Files.exists(backupFile)) {
            // restoreFromDisk clears the inventory before loading and deletes the file only on
            // success. If it fails, the file stays for a later attempt.
            if (restoreFromDisk(player, deleteAfter = true)) {
                invRestored = true
                LOGGER.info("[RaidDensFix] Inventory restored from disk for {}", player.method_5477().string)
            }
        }

        if (!invRestored) {
            LOGGER.warn(
                "[RaidDensFix] No saved inventory found for {}. Player keeps current inventory.",
                player.method_5477().string
            )
        }

        // The backup is removed even when the inventory came from memory. Otherwise onPlayerJoin
        // would apply the stale file on the next login. A backup that failed to restore is kept.
        if (invRestored && backupFile != null && Files.exists(backupFile)) {
            Files.deleteIfExists(backupFile)
        }

        // The player is not moved again at this point. Being left in the raid dimension is only
        // logged.
        if (RaidUtils.isRaidDimension(player.method_37908())) {
            LOGGER.error(
                "[RaidDensFix] CRITICAL: Player {} is STILL in raid dimension after all TP attempts!",
                player.method_5477().string
            )
        }

        // This message is sent even when the teleport or the inventory restore failed.
        val msg = class_2561.method_43470("[Raid Fix] ")
            .method_27694 { it.method_36139(0xFF5555) }
            .method_10852(
                class_2561.method_43470(
                    "Le raid a rencontre une erreur. Vous avez ete teleporte en securite et votre inventaire a ete restaure."
                ).method_27694 { it.method_36139(0xFFFF55) }
            )
        player.method_43496(msg)

        LOGGER.info("[RaidDensFix] === RECOVERY COMPLETE for {} ===", player.method_5477().string)
    }

    /**
     * An empty stack is never a raid item. Any other stack is matched only by the namespace of its
     * item's registry id.
     */
    private fun isRaidItem(stack: class_1799): Boolean {
        if (stack.method_7960()) return false
        val key = class_7923.field_41178.method_10221(stack.method_7909())
        return key.method_12836() == RAID_NAMESPACE
    }

    /**
     * Records the slot index and stack of every raid item in the main inventory. If none are
     * found, the map is not touched, so any list saved earlier for the player remains.
     */
    fun saveRaidItems(player: class_3222) {
        val inventory = player.method_31548()
        val raidItems = mutableListOf<Pair<Int, class_1799>>()

        for (i in 0 until inventory.method_5439()) {
            val stack = inventory.method_5438(i)
            if (isRaidItem(stack)) {
                raidItems.add(Pair(i, stack.method_7972()))
            }
        }

        if (raidItems.isNotEmpty()) {
            savedRaidItems[player.method_5667()] = raidItems
            LOGGER.info(
                "[RaidDensFix] Saved {} raid item(s) for {} to restore after clear",
                raidItems.size, player.method_5477().string
            )
            raidItems.forEach { (slot, stack) ->
                LOGGER.debug(
                    "[RaidDensFix]   Slot {}: {} x{}",
                    slot, class_7923.field_41178.method_10221(stack.method_7909()), stack.method_7947()
                )
            }
        }
    }

    /**
     * Puts each saved item back in its recorded slot and overwrites whatever is there. An index
     * outside the inventory goes through method_7394, and a false result there is only logged. The
     * entry is removed at the start, so a second call does nothing. The logged count includes
     * items that could not be placed.
     */
    fun restoreRaidItems(player: class_3222) {
        val raidItems = savedRaidItems.remove(player.method_5667()) ?: return
        val inventory = player.method_31548()

        for ((slot, stack) in raidItems) {
            if (slot in 0 until inventory.method_5439()) {
                inventory.method_5447(slot, stack)
            } else {
                if (!inventory.method_7394(stack)) {
                    LOGGER.warn(
                        "[RaidDensFix] Could not restore raid item {} for {} - inventory full!",
                        class_7923.field_41178.method_10221(stack.method_7909()), player.method_5477().string
                    )
                }
            }
        }

        LOGGER.info(
            "[RaidDensFix] Restored {} raid item(s) for {} after inventory clear",
            raidItems.size, player.method_5477().string
        )
    }

    /**
     * Empties every slot holding a raid item, tested in the same way as isRaidItem, and leaves
     * every other stack where it is.
     */
    fun removeRaidItemsFromInventory(player: class_3222) {
        val inventory = player.method_31548()
        var removed = 0

        for (i in 0 until inventory.method_5439()) {
            val stack = inventory.method_5438(i)
            if (isRaidItem(stack)) {
                inventory.method_5447(i, class_1799.field_8037)
                removed++
            }
        }

        if (removed > 0) {
            LOGGER.debug(
                "[RaidDensFix] Removed {} raid item(s) from {} before full inventory restore",
                removed, player.method_5477().string
            )
        }
    }

    /**
     * Writes one file per player, replacing any earlier one. It holds the non-empty main and armor
     * stacks, each tagged with its slot index, the offhand stack, the player's coordinates and the
     * id of the player's current world. An error is logged and not thrown, so no file is written.
     */
    fun persistInventoryToDisk(player: class_3222) {
        val dir = inventoryBackupDir ?: return

        try {
            val inventory = player.method_31548()
            val nbt = class_2487()

            val itemsList = class_2499()
            for (i in 0 until inventory.method_5439()) {
                val stack = inventory.method_5438(i)
                if (!stack.method_7960()) {
                    val slotNbt = class_2487()
                    slotNbt.method_10569("Slot", i)
                    itemsList.add(stack.method_57376(player.method_56673(), slotNbt))
                }
            }
            nbt.method_10566("Items", itemsList)

            val armorList = class_2499()
            for (i in 0 until inventory.field_7548.size) {
                val stack = inventory.field_7548[i]
                if (!stack.method_7960()) {
                    val slotNbt = class_2487()
                    slotNbt.method_10569("Slot", i)
                    armorList.add(stack.method_57376(player.method_56673(), slotNbt))
                }
            }
            nbt.method_10566("Armor", armorList)

            // Only index 0 of the offhand list is saved.
            val offhand = inventory.field_7544[0]
            if (!offhand.method_7960()) {
                nbt.method_10566("Offhand", offhand.method_57358(player.method_56673()))
            }

            // The home position is wherever the player stands at the moment of the call.
            // savePreRaidState calls this only from outside the raid dimension.
            nbt.method_10549("HomeX", player.method_23317())
            nbt.method_10549("HomeY", player.method_23318())
            nbt.method_10549("HomeZ", player.method_23321())
            nbt.method_10582("HomeDim", player.method_37908().method_27983().method_29177().toString())

            val file = dir.resolve("${player.method_5667()}.dat")
            class_2507.method_30614(nbt, file)
            LOGGER.debug("[RaidDensFix] Inventory persisted to disk for {}", player.method_5477().string)
        } catch (e: Exception) {
            LOGGER.error("[RaidDensFix] Failed to persist inventory for {}", player.method_5477().string, e)
        }
    }

    /**
     * Returns false without any change when init has not run or no file exists. Otherwise it reads
     * the file, clears the inventory, and then refills the main, armor and offhand slots. If an
     * exception occurs it returns false and keeps the file, and if it happens after the clear, the
     * slots set by then remain.
     */
    fun restoreFromDisk(player: class_3222, deleteAfter: Boolean = true): Boolean {
        val dir = inventoryBackupDir ?: return false

        val file = dir.resolve("${player.method_5667()}.dat")
        if (!Files.exists(file)) return false

        try {
            val nbt = class_2507.method_30613(file, class_2505.method_53898())
            val inventory = player.method_31548()
            inventory.method_5448()

            if (nbt.method_10545("Items")) {
                // 10 is the NBT compound tag type, so list entries of any other type are not
                // returned.
                val itemsList = nbt.method_10554("Items", 10)
                for (i in 0 until itemsList.size) {
                    val slotNbt = itemsList.method_10602(i)
                    val slot = slotNbt.method_10550("Slot")
                    val stack = class_1799.method_57360(player.method_56673(), slotNbt).orElse(class_1799.field_8037)
                    // Slot indexes outside the range are skipped without a message. A stack that
                    // cannot be decoded becomes the empty stack.
                    if (slot in 0 until inventory.method_5439()) {
                        inventory.method_5447(slot, stack)
                    }
                }
            }

            if (nbt.method_10545("Armor")) {
                val armorList = nbt.method_10554("Armor", 10)
                for (i in 0 until armorList.size) {
                    val slotNbt = armorList.method_10602(i)
                    val slot = slotNbt.method_10550("Slot")
                    val stack = class_1799.method_57360(player.method_56673(), slotNbt).orElse(class_1799.field_8037)
                    if (slot in 0 until inventory.field_7548.size) {
                        inventory.field_7548[slot] = stack
                    }
                }
            }

            if (nbt.method_10545("Offhand")) {
                val offhand = class_1799.method_57360(player.method_56673(), nbt.method_10562("Offhand"))
                    .orElse(class_1799.field_8037)
                inventory.field_7544[0] = offhand
            }

            if (deleteAfter) {
                Files.deleteIfExists(file)
            }
            return true
        } catch (e: Exception) {
            LOGGER.error(
                "[RaidDensFix] Failed to restore inventory from disk for {}",
                player.method_5477().string, e
            )
            return false
        }
    }

    /**
     * Deletes one player's backup without reading it. A missing file or an uninitialised folder is
     * not an error.
     */
    fun cleanupDiskBackup(playerUuid: UUID) {
        val dir = inventoryBackupDir ?: return
        try {
            Files.deleteIfExists(dir.resolve("$playerUuid.dat"))
        } catch (e: Exception) {
            LOGGER.error("[RaidDensFix] Failed to cleanup disk backup for {}", playerUuid, e)
        }
    }

    /**
     * Only counts and logs the backup files left from an earlier run. The restore itself happens
     * in onPlayerJoin. A .dat file whose name is not a UUID is skipped and not counted.
     */
    private fun restorePersistedInventories(server: MinecraftServer) {
        val dir = inventoryBackupDir ?: return
        if (!Files.exists(dir)) return

        var count = 0
        Files.list(dir).use { stream ->
            stream.filter { it.toString().endsWith(".dat") }
                .forEach { file ->
                    val uuidStr = file.fileName.toString().removeSuffix(".dat")
                    try {
                        UUID.fromString(uuidStr)
                        count++
                        LOGGER.info(
                            "[RaidDensFix] Found persisted inventory for UUID: {} (will restore on join)",
                            uuidStr
                        )
                    } catch (e: Exception) {
                        // not named after a player UUID, skip it
                    }
                }
        }
        if (count > 0) {
            LOGGER.warn("[RaidDensFix] {} persisted inventories found from previous session. They will be restored when players join.", count)
        }
    }

    /**
     * A player who joins outside the raid dimension gets their inventory back from the file at
     * once, but the stored position is not used. A player who joins inside keeps the file so that
     * recoverPlayer, triggered later by a watchdog or a scan, can use the saved home as well. The
     * chat message is sent only when the restore succeeded.
     */
    fun onPlayerJoin(player: class_3222) {
        val dir = inventoryBackupDir ?: return

        val file = dir.resolve("${player.method_5667()}.dat")
        if (!Files.exists(file)) return

        LOGGER.info("[RaidDensFix] Player {} has a persisted inventory backup.", player.method_5477().string)

        val inRaid = RaidUtils.isRaidDimension(player.method_37908())
        if (inRaid) {
            LOGGER.info("[RaidDensFix] Player {} is in raid dimension. Deferring full recovery to recoverPlayer().", player.method_5477().string)
        } else {
            LOGGER.info("[RaidDensFix] Player {} is in overworld. Restoring inventory from disk.", player.method_5477().string)
            val restored = restoreFromDisk(player, deleteAfter = true)
            if (restored) {
                val msg = class_2561.method_43470("[Raid Fix] ")
                    .method_27694 { it.method_36139(0xFF5555) }
                    .method_10852(class_2561.method_43470("Votre inventaire du dernier raid a ete restaure automatiquement.").method_27694 { it.method_36139(0x55FF55) })
                player.method_43496(msg)
            }
        }
    }

    /**
     * Clears only the state held in memory. Backup files stay on disk, so the next init and each
     * player's join can still use them.
     */
    fun onServerClose() {
        watchdogTimers.clear()
        savedRaidItems.clear()
        battleTurnTracker.clear()
        unstallAttempts.clear()
        recoveredPlayers.clear()
    }

    /**
     * Records inventory and position for every player who is alive and outside the raid dimension.
     * That way a saved home is never inside the raid. The null check allows for Java callers
     * passing lists that contain nulls.
     */
    @JvmStatic
    fun savePreRaidState(players: List<class_3222>) {
        for (player in players) {
            if (player == null) continue
            if (!player.method_5805()) continue
            if (RaidUtils.isRaidDimension(player.method_37908())) continue

            persistInventoryToDisk(player)
            LOGGER.info(
                "[RaidDensFix] Pre-raid state saved for {} at ({}, {}, {}) in {}",
                player.method_5477().string,
                "%.1f".format(player.method_23317()), "%.1f".format(player.method_23318()), "%.1f".format(player.method_23321()),
                player.method_37908().method_27983().method_29177()
            )
        }
    }

    /**
     * Teleports each living participant to the region's player position within their current
     * world. Yaw is set toward the boss and pitch is level. Example: a boss straight along +z
     * gives atan2(0, dz), which is 0 degrees, and a boss along +x gives -90 degrees. A null region
     * does nothing, and any error is logged.
     */
    @JvmStatic
    fun resyncPlayerPositions(participants: List<class_3222>, region: RaidRegion?) {
        if (region == null) return

        try {
            val tp = region.playerPos
            val bp = region.bossPos

            val dx = bp.field_1352 - tp.field_1352
            val dz = bp.field_1350 - tp.field_1350
            val yaw = Math.toDegrees(Math.atan2(-dx, dz)).toFloat()

            for (player in participants) {
                if (player == null) continue
                if (!player.method_5805()) continue

                player.method_48105(
                    player.method_51469(),
                    tp.field_1352, tp.field_1351, tp.field_1350,
                    java.util.HashSet(), yaw, 0f
                )
            }

            // The count is the size of the list passed in, so it includes any players skipped as
            // null or dead.
            LOGGER.debug(
                "[RaidDensFix] Resynced {} player position(s) at ({}, {}, {}) facing boss",
                participants.size, "%.1f".format(tp.field_1352), "%.1f".format(tp.field_1351), "%.1f".format(tp.field_1350)
            )
        } catch (e: Exception) {
            LOGGER.error("[RaidDensFix] Failed to resync player positions", e)
        }
    }

    @JvmStatic
    fun repositionBoss(raidId: UUID, region: RaidRegion?) {
        LOGGER.debug("[RaidDensFix] repositionBoss called (no-op, handled by Raid Dens)")
    }
}
