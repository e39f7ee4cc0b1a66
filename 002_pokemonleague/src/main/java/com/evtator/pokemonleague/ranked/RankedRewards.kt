/*
 * Grants end-of-season ranked rewards from a fixed table that maps each rank to a credit amount
 * and a list of items. Distribution and the preview both pick the rank from the better of a
 * profile's highest 1v1 and 2v2 elo. distributeSeasonRewards walks every profile, calls
 * giveRewards, stamps the season as claimed when that succeeds, and sends a summary to players who
 * are online. Online players receive credits through EconomyBridge and items in their inventory
 * straight away. For offline players, credits go to pendingCredits and items to an
 * "itemId:count;..." string, both handed over and cleared by givePendingRewards when they connect.
 */
package com.evtator.pokemonleague.ranked

import com.cobblemon.mod.common.util.server
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.profile.PlayerProfileManager
import java.util.UUID
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_7923

object RankedRewards {

    /**
     * The rank field repeats the map key the reward is stored under.
     */
    data class RankReward(
        val rank: RankedRank,
        val credits: Int,
        val items: List<RewardItem>
    )

    /**
     * itemId is a namespaced registry id. displayName only feeds chat text and descriptions, and
     * it is lost once the item is stored as pending.
     */
    data class RewardItem(
        val itemId: String,
        val count: Int,
        val displayName: String
    )

    // Rewards per rank achieved
    private val rankRewards: Map<RankedRank, RankReward> = mapOf(
        RankedRank.POKE_BALL to RankReward(
            RankedRank.POKE_BALL,
            0,
            emptyList()
        ),
        RankedRank.SUPER_BALL to RankReward(
            RankedRank.SUPER_BALL,
            500,
            emptyList()
        ),
        RankedRank.HYPER_BALL to RankReward(
            RankedRank.HYPER_BALL,
            1000,
            listOf(
                RewardItem("cobblemon:rare_candy", 2, "Rare Candy")
            )
        ),
        RankedRank.ULTRA_BALL to RankReward(
            RankedRank.ULTRA_BALL,
            2000,
            listOf(
                RewardItem("cobblemon:rare_candy", 5, "Rare Candy")
            )
        ),
        RankedRank.MASTER_BALL to RankReward(
            RankedRank.MASTER_BALL,
            3000,
            listOf(
                RewardItem("cobblemon:rare_candy", 5, "Rare Candy"),
                RewardItem("cobblemon:pp_max", 1, "PP Max")
            )
        ),
        RankedRank.SAFARI_BALL to RankReward(
            RankedRank.SAFARI_BALL,
            5000,
            listOf(
                RewardItem("cobblemon:rare_candy", 10, "Rare Candy"),
                RewardItem("cobblemon:master_ball", 1, "Master Ball")
            )
        ),
        RankedRank.CHERISH_BALL to RankReward(
            RankedRank.CHERISH_BALL,
            10000,
            listOf(
                RewardItem("cobblemon:rare_candy", 15, "Rare Candy"),
                RewardItem("cobblemon:master_ball", 2, "Master Ball")
            )
        ),
        RankedRank.POKEMON_MASTER to RankReward(
            RankedRank.POKEMON_MASTER,
            20000,
            listOf(
                RewardItem("cobblemon:rare_candy", 25, "Rare Candy"),
                RewardItem("cobblemon:master_ball", 3, "Master Ball"),
                RewardItem("cobblemon:ability_capsule", 1, "Ability Capsule")
            )
        )
    )

    /**
     * Returns null for a rank that has no entry in the table.
     */
    fun getRewardsForRank(rank: RankedRank): RankReward? {
        return rankRewards[rank]
    }

    fun getRewardDescription(rank: RankedRank): List<String> {
        // A rank with no entry gives a single placeholder line.
        val reward = rankRewards[rank] ?: return listOf("Aucune recompense")
        val lines = mutableListOf<String>()

        // A credit amount of zero adds no line. POKE_BALL therefore ends with the placeholder,
        // while MASTER_BALL gives three lines: the credits, "5x Rare Candy" and "1x PP Max".
        if (reward.credits > 0) {
            lines.add("${EconomyBridge.formatBalance(reward.credits.toLong())} Pokedollars")
        }
        reward.items.forEach { item ->
            lines.add("${item.count}x ${item.displayName}")
        }

        if (lines.isEmpty()) {
            lines.add("Aucune recompense")
        }

        return lines
    }

    /**
     * Distribue les recompenses de fin de saison a tous les joueurs
     */
    fun distributeSeasonRewards() {
        // Without a running server, nothing is distributed and nothing is saved.
        val server = server() ?: return
        // Each profile's lastSeasonRewardsClaimed is compared against this number, so running this
        // again in the same season skips profiles that were already paid.
        val seasonNumber = RankedManager.config.seasonData.currentSeason

        PokemonLeagueMod.LOGGER.info("Distributing season $seasonNumber rewards...")

        var rewardsGiven = 0
        val allProfiles = PlayerProfileManager.getAllProfiles()

        for (profile in allProfiles) {
            // Determiner le rang le plus eleve atteint
            val rank1v1 = RankedRank.fromElo(profile.rankedStats.highestElo1v1)
            val rank2v2 = RankedRank.fromElo(profile.rankedStats.highestElo2v2)
            // The rank with the larger minElo wins. On a tie, the 1v1 rank is kept.
            val bestRank = if (rank1v1.minElo >= rank2v2.minElo) rank1v1 else rank2v2

            // Verifier si les rewards n'ont pas deja ete donnees pour cette saison
            if (profile.rankedStats.lastSeasonRewardsClaimed < seasonNumber) {
                val playerId = try {
                    UUID.fromString(profile.playerId)
                } catch (e: Exception) {
                    // A profile whose playerId is not a valid UUID is skipped without being
                    // stamped, so every later run tries it again.
                    continue
                }

                // giveRewards also returns true for a rank with nothing to give, so those profiles
                // are stamped too. A false result (no table entry, or no server) leaves the
                // profile unclaimed.
                if (giveRewards(playerId, bestRank)) {
                    profile.rankedStats.lastSeasonRewardsClaimed = seasonNumber
                    rewardsGiven++

                    // Notifier le joueur s'il est en ligne
                    val player = server.method_3760().method_14602(playerId)
                    // A null lookup means the player is offline. An offline player gets no summary
                    // here, only the message from givePendingRewards on joining.
                    if (player != null) {
                        notifyRewardsReceived(player, bestRank)
                    }
                }
            }
        }

        // This single save covers the claimed-season stamps. giveRewards and storePendingRewards
        // also save per player.
        PlayerProfileManager.saveProfiles()
        PokemonLeagueMod.LOGGER.info("Season rewards distributed to $rewardsGiven players")
    }

    /**
     * Donne les recompenses pour un rang a un joueur
     */
    fun giveRewards(playerId: UUID, rank: RankedRank): Boolean {
        val reward = rankRewards[rank] ?: return false

        // This returns before the server check, so an empty reward counts as delivered even when
        // no server is available.
        if (reward.credits == 0 && reward.items.isEmpty()) {
            return true  // Pas de recompenses pour ce rang
        }

        val server = server() ?: return false
        // A null player is treated as offline, which sends both credits and items to the pending
        // fields instead of delivering them now.
        val player = server.method_3760().method_14602(playerId)

        // Donner les credits
        if (reward.credits > 0) {
            // If there is no profile, the credits are neither totalled nor kept pending. An online
            // player is still paid by the deposit below.
            val profile = PlayerProfileManager.getProfile(playerId)
            if (profile != null) {
                // Credits go to the profile total, and to the balance of a player who is online;
                // an offline player gets them at the next join, with the pending items.
                profile.totalCreditsEarned += reward.credits
                if (player == null) profile.rankedStats.pendingCredits += reward.credits
                PlayerProfileManager.saveProfiles()
            }
            if (player != null) EconomyBridge.deposit(player, reward.credits.toLong())
        }

        // Donner les items (si le joueur est en ligne)
        if (player != null && reward.items.isNotEmpty()) {
            giveItemsToPlayer(player, reward.items)
        } else if (reward.items.isNotEmpty()) {
            // Joueur hors ligne : stocker pour plus tard
            storePendingRewards(playerId, reward.items)
        }

        // The log line is written for online and offline players alike.
        PokemonLeagueMod.LOGGER.info("Gave $rank rewards to player $playerId")
        return true
    }

    /**
     * Donne les items a un joueur connecte
     */
    private fun giveItemsToPlayer(player: class_3222, items: List<RewardItem>) {
        for (rewardItem in items) {
            try {
                // An id that does not parse gives null, and that item is skipped with no fallback
                // and no log.
                val itemId = class_2960.method_12829(rewardItem.itemId)
                if (itemId != null) {
                    val item = class_7923.field_41178.method_10223(itemId)
                    // When the registry lookup yields this default item, the item is handed over
                    // through the give command instead.
                    if (item != class_1802.field_8162) {
                        val stack = class_1799(item, rewardItem.count)

                        // Ajouter a l'inventaire
                        if (!player.method_31548().method_7394(stack)) {
                            // Inventaire plein, dropper au sol
                            player.method_7328(stack, false)
                        }
                    } else {
                        // Fallback: utiliser la commande
                        giveItemViaCommand(player, rewardItem)
                    }
                }
            } catch (e: Exception) {
                // An exception on one item is logged and the command route is tried for that item.
                // The loop then goes on with the next item.
                PokemonLeagueMod.LOGGER.error("Failed to give item ${rewardItem.itemId} to ${player.method_5477().string}", e)
                // Fallback: utiliser la commande
                giveItemViaCommand(player, rewardItem)
            }
        }
    }

    /**
     * Fallback: donner un item via une commande /give
     */
    private fun giveItemViaCommand(player: class_3222, item: RewardItem) {
        try {
            // Builds a command such as "give <name> cobblemon:rare_candy 5" and runs it with the
            // server's own command source. A failure is only logged.
            val command = "give ${player.method_5477().string} ${item.itemId} ${item.count}"
            player.field_13995.method_3734().method_9235().execute(command, player.field_13995.method_3739())
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to give item via command: ${item.itemId}", e)
        }
    }

    /**
     * Stocke les recompenses en attente pour un joueur hors ligne
     */
    private fun storePendingRewards(playerId: UUID, items: List<RewardItem>) {
        // With no profile, the items are not stored at all. An earlier unclaimed string
        // "cobblemon:rare_candy:5" plus new items becomes
        // "cobblemon:rare_candy:5;cobblemon:rare_candy:10;cobblemon:master_ball:1". An empty
        // earlier string counts as absent, so no leading ";" appears.
        val profile = PlayerProfileManager.getProfile(playerId) ?: return
        // Stocker les items en attente dans pendingRewards (format: "item:count;item:count")
        val itemsStr = items.joinToString(";") { "${it.itemId}:${it.count}" }
        // Appended to any pending string of an earlier season still unclaimed.
        profile.rankedStats.pendingRewards = listOfNotNull(profile.rankedStats.pendingRewards?.ifEmpty { null }, itemsStr).joinToString(";")
        PlayerProfileManager.saveProfiles()
    }

    /**
     * Donne les recompenses en attente a un joueur qui se connecte
     */
    fun givePendingRewards(player: class_3222) {
        val playerId = player.method_5667()
        val profile = PlayerProfileManager.getProfile(playerId) ?: return
        // A null string becomes empty, and splitting it gives one empty part that parses to
        // nothing.
        val pendingStr = profile.rankedStats.pendingRewards.orEmpty()
        val pendingCredits = profile.rankedStats.pendingCredits

        // Parser les items en attente (le compteur suit le dernier ':')
        val items = pendingStr.split(";").mapNotNull { part ->
            val separatorIndex = part.lastIndexOf(':')
            // Splitting on the last ':' keeps the namespace inside the id:
            // "cobblemon:rare_candy:10" becomes id "cobblemon:rare_candy" and count 10. Parts with
            // no ':' or a leading ':' are dropped.
            if (separatorIndex > 0) {
                val itemId = part.substring(0, separatorIndex)
                // A count that is not an integer drops that part.
                val count = part.substring(separatorIndex + 1).toIntOrNull() ?: return@mapNotNull null
                // Extraire le nom d'affichage depuis l'itemId
                val displayName = itemId.substringAfter(":").replace("_", " ").replaceFirstChar { it.uppercase() }
                // The display name is rebuilt from the id, so "cobblemon:rare_candy" becomes "Rare
                // candy".
                RewardItem(itemId, count, displayName)
            } else null
        }

        // With nothing pending, no message is sent and nothing is saved.
        if (items.isNotEmpty() || pendingCredits > 0) {
            // This deposit also runs with zero credits when only items are pending.
            EconomyBridge.deposit(player, pendingCredits.toLong())
            giveItemsToPlayer(player, items)

            player.method_43496(
                class_2561.method_43470("Vous avez recu vos recompenses de saison!")
                    .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
            )

            // Effacer les rewards en attente
            profile.rankedStats.pendingCredits = 0
            // The string is cleared only when at least one part parsed. A string with no valid
            // part stays on the profile.
            if (items.isNotEmpty()) profile.rankedStats.pendingRewards = null
            PlayerProfileManager.saveProfiles()
        }
    }

    /**
     * Notifie le joueur qu'il a recu des recompenses de saison
     */
    private fun notifyRewardsReceived(player: class_3222, rank: RankedRank) {
        // This reads the same table as giveRewards, so the message lists exactly what that call
        // granted.
        val reward = rankRewards[rank] ?: return

        // An empty line is sent before and after the block to set it apart in chat.
        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("=== RECOMPENSES DE SAISON ===")
                .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        )
        // The rank line takes the rank's own color.
        player.method_43496(
            class_2561.method_43470("Rang atteint: ${rank.displayName}")
                .method_27694 { it.method_10977(rank.color) }
        )

        if (reward.credits > 0) {
            player.method_43496(
                class_2561.method_43470("+ ${EconomyBridge.formatBalance(reward.credits.toLong())} Pokedollars")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
        }

        for (item in reward.items) {
            player.method_43496(
                class_2561.method_43470("+ ${item.count}x ${item.displayName}")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
        }

        player.method_43496(class_2561.method_43473())
    }

    /**
     * Apercu des recompenses a recevoir en fin de saison
     */
    fun getNextSeasonRewardsPreview(playerId: UUID): List<String> {
        // A missing profile gives a single placeholder line.
        val profile = PlayerProfileManager.getProfile(playerId) ?: return listOf("Aucun profil")

        // The preview uses the highest elo reached, as distribution does.
        val rank1v1 = RankedRank.fromElo(profile.rankedStats.highestElo1v1)
        val rank2v2 = RankedRank.fromElo(profile.rankedStats.highestElo2v2)
        val bestRank = if (rank1v1.minElo >= rank2v2.minElo) rank1v1 else rank2v2

        val lines = mutableListOf<String>()
        lines.add("Rang actuel: ${bestRank.displayName}")
        lines.add("")
        lines.add("Recompenses prevues:")
        // The reward lines come from getRewardDescription, so a rank with nothing to give shows
        // its placeholder here.
        lines.addAll(getRewardDescription(bestRank))

        return lines
    }
}
