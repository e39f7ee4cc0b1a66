package com.evtator.pokemonleague.economy

import com.evtator.pokemonleague.PokemonLeagueMod
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import net.minecraft.class_2561
import net.minecraft.class_3222

/**
 * Central manager for all economy-related rewards and transactions.
 * Coordinates between gym battles, league battles, ranked ladder, duels, and tournaments.
 */
object EconomyManager {

    /**
     * This is set only by initialize and reloadConfig. Because the property is lateinit, any
     * reward or fee call before initialize throws.
     */
    private lateinit var config: EconomyRewardsConfig

    fun getConfig(): EconomyRewardsConfig = config

    /**
     * Initialize the economy manager and load configuration
     */
    fun initialize() {
        // Initialize the economy bridge first
        EconomyBridge.initialize()
        config = EconomyRewardsConfig.load()
        PokemonLeagueMod.LOGGER.info("EconomyManager initialized with rewards config")
    }

    /**
     * Reload configuration
     */
    fun reloadConfig() {
        config = EconomyRewardsConfig.load()
        PokemonLeagueMod.LOGGER.info("Economy rewards config reloaded")
    }

    /**
     * Check if economy is available
     */
    fun isEconomyAvailable(): Boolean = EconomyBridge.isAvailable()

    // ========== GYM REWARDS ==========

    /**
     * Give gym victory reward to player
     * @param player The player who won the gym battle
     * @param gymNumber The gym number, starting at 1
     * @return The amount awarded
     */
    fun giveGymVictoryReward(player: class_3222, gymNumber: Int): Int {
        // Gym numbers start at 1, so gym 1 reads index 0. Gym 0, negative numbers and numbers past
        // the end of the list fall back to 500.
        val index = gymNumber - 1
        val amount = config.gymRewards.gymVictoryRewards.getOrElse(index) { 500 }

        if (EconomyBridge.deposit(player, amount.toLong())) {
            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(amount.toLong())} Pokedollars (Victoire Arene $gymNumber)")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(amount.toLong())} Pokedollars to ${player.method_5477().string} for gym $gymNumber victory")
        }
        // The configured amount is returned whether or not the deposit succeeded.
        return amount
    }

    /**
     * Give bonus for obtaining all badges
     */
    fun giveAllBadgesBonus(player: class_3222): Int {
        val amount = config.gymRewards.allBadgesBonus
        // A bonus of zero or less skips the deposit, but the configured value is still returned.
        if (amount > 0 && EconomyBridge.deposit(player, amount.toLong())) {
            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(amount.toLong())} Pokedollars (Bonus tous les badges!)")
                    .method_27694 { it.method_36139(0xFFD700) }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(amount.toLong())} Pokedollars to ${player.method_5477().string} for all badges bonus")
        }
        return amount
    }

    // ========== LEAGUE REWARDS ==========

    /**
     * Get the league entry fee
     */
    fun getLeagueEntryFee(): Int = PokemonLeagueMod.config.entryFee

    /**
     * Try to charge the league entry fee from a player
     * @return true if the player had enough money and was charged
     */
    fun chargeLeagueEntryFee(player: class_3222): Boolean {
        val fee = getLeagueEntryFee()
        // A fee of zero or less counts as free entry: the player passes with no withdrawal and no
        // message.
        if (fee <= 0) return true // Free entry

        return if (EconomyBridge.withdraw(player, fee.toLong())) {
            player.method_43496(
                class_2561.method_43470("-${EconomyBridge.formatBalance(fee.toLong())} Pokedollars (Entree Ligue)")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
            true
        } else {
            false
        }
    }

    /**
     * Give league victory reward for completing a stage
     * @param player The player
     * @param stageNumber The stage number, starting at 1
     * @return The amount awarded
     */
    fun giveLeagueStageReward(player: class_3222, stageNumber: Int): Int {
        // This uses the same mapping as gym rewards: stage 1 reads index 0, and any out-of-range
        // stage pays 1000.
        val index = stageNumber - 1
        val amount = config.leagueRewards.stageVictoryRewards.getOrElse(index) { 1000 }

        if (EconomyBridge.deposit(player, amount.toLong())) {
            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(amount.toLong())} Pokedollars (Victoire Etape $stageNumber)")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(amount.toLong())} Pokedollars to ${player.method_5477().string} for league stage $stageNumber")
        }
        return amount
    }

    /**
     * Give league completion bonus
     */
    fun giveLeagueCompletionBonus(player: class_3222): Int {
        val amount = config.leagueRewards.completionBonus
        if (amount > 0 && EconomyBridge.deposit(player, amount.toLong())) {
            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(amount.toLong())} Pokedollars (CHAMPION DE LA LIGUE!)")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(amount.toLong())} Pokedollars to ${player.method_5477().string} for league completion")
        }
        return amount
    }

    // ========== RANKED LADDER REWARDS ==========

    /**
     * Get the ranked entry fee
     */
    fun getRankedEntryFee(): Int = config.rankedRewards.entryFee

    /**
     * Try to charge the ranked entry fee from a player
     * @return true if the player had enough money and was charged
     */
    fun chargeRankedEntryFee(player: class_3222): Boolean {
        val fee = config.rankedRewards.entryFee
        if (fee <= 0) return true // Free entry

        return if (EconomyBridge.withdraw(player, fee.toLong())) {
            player.method_43496(
                class_2561.method_43470("-${EconomyBridge.formatBalance(fee.toLong())} Pokedollars (Entree Combat Ranked)")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
            true
        } else {
            false
        }
    }

    /**
     * Give ranked victory reward
     * @param player The player
     * @param rankName The current player rank name
     * @param winStreak The current win streak
     * @return The amount awarded
     */
    fun giveRankedVictoryReward(player: class_3222, rankName: String, winStreak: Int): Int {
        val baseReward = config.rankedRewards.victoryReward
        // The rank name is uppercased before lookup, so multiplier keys must be uppercase. An
        // unknown rank gets 1.0.
        val multiplier = config.rankedRewards.rankMultipliers[rankName.uppercase()] ?: 1.0
        // The streak bonus grows by streakBonus for each win after the first and stops at
        // maxStreakBonus. A streak of 0 or 1 would give zero or less, so it is floored at 0.
        // Example: streakBonus 50, winStreak 4 and maxStreakBonus 200 give min(150, 200) = 150.
        val streakBonus = min(
            config.rankedRewards.streakBonus * (winStreak - 1),
            config.rankedRewards.maxStreakBonus
        ).coerceAtLeast(0)

        // The scaled base is truncated to Int before the streak bonus is added. Example: base 100
        // at multiplier 1.5 gives 150, and a 150 streak bonus brings the total to 300.
        val totalReward = (baseReward * multiplier).toInt() + streakBonus

        if (EconomyBridge.deposit(player, totalReward.toLong())) {
            val message = buildString {
                // The message shows the scaled base and the streak bonus separately, and together
                // they equal totalReward.
                append("+${EconomyBridge.formatBalance((baseReward * multiplier).toInt().toLong())} Pokedollars (Victoire Ranked)")
                if (streakBonus > 0) {
                    append(" +${EconomyBridge.formatBalance(streakBonus.toLong())} (Serie x$winStreak)")
                }
            }

            player.method_43496(
                class_2561.method_43470(message)
                    .method_27694 { it.method_36139(0x55FF55) }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(totalReward.toLong())} Pokedollars to ${player.method_5477().string} for ranked victory (rank=$rankName, streak=$winStreak)")
        }
        return totalReward
    }

    /**
     * Refund ranked entry fee
     */
    fun refundRankedEntryFee(player: class_3222) {
        // This refunds the fee in the current config, not the amount charged earlier, so a reload
        // in between changes the refunded amount. A fee of zero or less was never charged, so
        // nothing is refunded.
        val fee = config.rankedRewards.entryFee
        if (fee <= 0) return

        if (EconomyBridge.deposit(player, fee.toLong())) {
            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(fee.toLong())} Pokedollars (Remboursement)")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
        }
    }

    // ========== DUEL REWARDS ==========

    /**
     * Get duel bet limits
     */
    fun getDuelMinBet(): Int = config.duelRewards.minBet
    fun getDuelMaxBet(): Int = config.duelRewards.maxBet

    /**
     * Charge bets from both duel participants
     * @return true if both players could afford the bet
     */
    fun chargeDuelBet(player1: class_3222, player2: class_3222, betAmount: Int): Boolean {
        // A bet of zero or less means no bet: nothing is withdrawn and the duel may go ahead.
        if (betAmount <= 0) return true

        val balance1 = EconomyBridge.getBalance(player1)
        val balance2 = EconomyBridge.getBalance(player2)

        // Both balances are checked before any withdrawal, so a failed check leaves neither player
        // charged.
        if (balance1 < betAmount || balance2 < betAmount) {
            return false
        }

        EconomyBridge.withdraw(player1, betAmount.toLong())
        EconomyBridge.withdraw(player2, betAmount.toLong())

        player1.method_43496(
            class_2561.method_43470("-${EconomyBridge.formatBalance(betAmount.toLong())} Pokedollars (Mise Duel)")
                .method_27694 { it.method_36139(0xFFFF55) }
        )
        player2.method_43496(
            class_2561.method_43470("-${EconomyBridge.formatBalance(betAmount.toLong())} Pokedollars (Mise Duel)")
                .method_27694 { it.method_36139(0xFFFF55) }
        )

        return true
    }

    /**
     * Give duel winnings to winner
     * @param winner The winning player
     * @param totalPot The total pot
     */
    fun giveDuelWinnings(winner: class_3222, totalPot: Int) {
        // The whole pot goes to the winner, and a pot of zero or less pays nothing.
        if (totalPot <= 0) return

        if (EconomyBridge.deposit(winner, totalPot.toLong())) {
            winner.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(totalPot.toLong())} Pokedollars (Victoire Duel!)")
                    .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(totalPot.toLong())} Pokedollars to ${winner.method_5477().string} for duel victory")
        }
    }

    // ========== TOURNAMENT REWARDS ==========

    /**
     * Give tournament placement rewards
     * @param player The player
     * @param placement The final placement (1 = winner)
     * @param matchWins Number of matches won
     */
    fun giveTournamentReward(player: class_3222, placement: Int, matchWins: Int): Int {
        val placementReward = when (placement) {
            1 -> config.tournamentRewards.firstPlaceReward
            2 -> config.tournamentRewards.secondPlaceReward
            3 -> config.tournamentRewards.thirdPlaceReward
            else -> 0
        }

        // Match wins pay on top of the placement reward for every placement. Example:
        // matchWinBonus 50 and 3 wins add 150, so fourth place with those wins totals 150.
        val winBonus = config.tournamentRewards.matchWinBonus * matchWins
        val totalReward = placementReward + winBonus

        // A total of zero or less skips the deposit and the message, but that total is still
        // returned.
        if (totalReward > 0 && EconomyBridge.deposit(player, totalReward.toLong())) {
            val placementText = when (placement) {
                1 -> "1er PLACE!"
                2 -> "2eme place"
                3 -> "3eme place"
                else -> "Participation"
            }

            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(totalReward.toLong())} Pokedollars ($placementText + $matchWins victoires)")
                    .method_27694 {
                        if (placement == 1) {
                            it.method_36139(0xFFD700).method_10982(true)
                        } else {
                            it.method_36139(0x55FF55)
                        }
                    }
            )
            PokemonLeagueMod.LOGGER.info("Gave ${EconomyBridge.formatBalance(totalReward.toLong())} Pokedollars to ${player.method_5477().string} for tournament (place=$placement, wins=$matchWins)")
        }
        return totalReward
    }

    /**
     * Give tournament participation reward to a player
     */
    fun giveTournamentParticipationReward(player: class_3222): Int {
        val amount = config.tournamentRewards.participationReward
        // Unlike the other reward methods, a non-positive amount returns 0 rather than the
        // configured value.
        if (amount <= 0) return 0

        if (EconomyBridge.deposit(player, amount.toLong())) {
            player.method_43496(
                class_2561.method_43470("+${EconomyBridge.formatBalance(amount.toLong())} Pokedollars (Participation Tournoi)")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        }
        return amount
    }

    // ========== UTILITY ==========

    /**
     * Check if a player has enough money
     */
    fun hasEnough(player: class_3222, amount: Int): Boolean {
        // The Int amount widens to Long for the comparison, so large balances compare without
        // overflow.
        return EconomyBridge.getBalance(player) >= amount
    }

    /**
     * Get player's balance
     */
    fun getBalance(player: class_3222): Long = EconomyBridge.getBalance(player)
}
