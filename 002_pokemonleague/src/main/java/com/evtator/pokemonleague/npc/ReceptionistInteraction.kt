/*
 * Builds a chat menu for one player from styled text lines: a header, the seven stage entries, the
 * entry fee and balance, who holds the league, clickable actions and a footer. openLeagueGUI is
 * the single entry point. It reads the active LeagueSession once and passes that same value to
 * both the status and the action sections, so both are decided by the same session. The private
 * helpers keep no state and only send messages to the given player, so the call order in
 * openLeagueGUI is the order the lines appear in chat. Clickable entries run /league subcommands.
 */
package com.evtator.pokemonleague.npc

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.league.LeagueSession
import com.evtator.pokemonleague.spectator.LeagueSpectatorManager

import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_3222

/**
 * Holds no fields; the helpers are private, so callers reach the menu only through openLeagueGUI.
 */
object ReceptionistInteraction {

    fun openLeagueGUI(player: class_3222) {
        // Fetched once and shared by sendStatus and sendActionButtons so both sections use the
        // same value; null means nobody currently holds the league.
        val session = LeagueManager.getActiveSession()
        val config = PokemonLeagueMod.config

        player.method_43496(class_2561.method_43473())
        sendHeader(player)
        sendStageInfo(player)
        sendEconomyInfo(player, config.entryFee)
        sendStatus(player, session)
        sendActionButtons(player, session)
        sendFooter(player)
    }

    private fun sendHeader(player: class_3222) {
        player.method_43496(
            class_2561.method_43470("==========================================")
                .method_27692(class_124.field_1065)
        )

        player.method_43496(
            class_2561.method_43470("          LIGUE POKEMON")
                .method_27695(class_124.field_1065, class_124.field_1067)
        )

        player.method_43496(
            class_2561.method_43470("==========================================")
                .method_27692(class_124.field_1065)
        )
        player.method_43496(class_2561.method_43473())
    }

    private fun sendStageInfo(player: class_3222) {
        player.method_43496(
            class_2561.method_43470("Les 7 Etages:")
                .method_27695(class_124.field_1054, class_124.field_1067)
        )

        // Stage number, type label and color are fixed here; only level and credits come from
        // config, matched by position in config.stages.
        val stageTypes = listOf(
            Triple(1, "Feu", class_124.field_1061),
            Triple(2, "Plante", class_124.field_1060),
            Triple(3, "Roche", class_124.field_1080),
            Triple(4, "Insecte", class_124.field_1077),
            Triple(5, "Eau", class_124.field_1078),
            Triple(6, "Tenebres", class_124.field_1064),
            Triple(7, "Dragon", class_124.field_1076)
        )

        val config = PokemonLeagueMod.config
        for ((stageNum, type, color) in stageTypes) {
            // Stage numbers start at 1, so stage 1 reads index 0; a stages list shorter than seven
            // yields null for the missing stages, which then use the defaults.
            val stageConfig = config.stages.getOrNull(stageNum - 1)
            // Defaults used when the stage has no configuration entry
            val stageLevel = stageConfig?.level ?: (60 + stageNum * 5)
            // Example for stage 3 with no entry: level 60 + 3*5 = 75 and credits 1000*3 = 3000; an
            // entry whose level or rewards is null falls back for that value alone.
            val credits = stageConfig?.rewards?.credits ?: (1000 * stageNum)

            player.method_43496(
                class_2561.method_43470("  Etage $stageNum: ")
                    .method_27692(class_124.field_1068)
                    .method_10852(class_2561.method_43470(type).method_27695(color, class_124.field_1067))
                    .method_10852(class_2561.method_43470(" - Nv.$stageLevel - ${credits}cr").method_27692(class_124.field_1080))
            )
        }
        player.method_43496(class_2561.method_43473())
    }

    private fun sendEconomyInfo(player: class_3222, entryFee: Int) {
        // The fee line is sent whether or not an economy is available; the fee is widened to Long
        // for formatBalance, which also formats the Long balance below.
        player.method_43496(
            class_2561.method_43470("Droit d'entree: ")
                .method_27692(class_124.field_1068)
                .method_10852(class_2561.method_43470("${EconomyBridge.formatBalance(entryFee.toLong())} Pokedollars")
                    .method_27695(class_124.field_1065, class_124.field_1067))
        )

        if (EconomyBridge.isAvailable()) {
            val balance = EconomyBridge.getBalance(player)
            // A balance equal to the fee counts as enough: with a fee of 500, a balance of 500
            // picks the first color and 499 picks the second.
            val balanceColor = if (balance >= entryFee) class_124.field_1060 else class_124.field_1061

            player.method_43496(
                class_2561.method_43470("Votre solde: ")
                    .method_27692(class_124.field_1068)
                    .method_10852(class_2561.method_43470("${EconomyBridge.formatBalance(balance)} Pokedollars")
                        .method_27692(balanceColor))
            )
        }
        player.method_43496(class_2561.method_43473())
    }

    private fun sendStatus(player: class_3222, session: LeagueSession?) {
        // A null session shows the league as free; otherwise the line names the holding player and
        // the stage they are on.
        if (session == null) {
            player.method_43496(
                class_2561.method_43470("Statut: ")
                    .method_27692(class_124.field_1068)
                    .method_10852(class_2561.method_43470("LIBRE").method_27695(class_124.field_1060, class_124.field_1067))
            )
        } else {
            player.method_43496(
                class_2561.method_43470("Statut: ")
                    .method_27692(class_124.field_1068)
                    .method_10852(class_2561.method_43470("OCCUPEE par ${session.playerName}").method_27692(class_124.field_1061))
                    .method_10852(class_2561.method_43470(" (Etage ${session.currentStage})").method_27692(class_124.field_1080))
            )

            // The spectator count is only looked up while a session exists, and the line is left
            // out when the count is zero.
            val spectatorCount = LeagueSpectatorManager.getSpectatorCount()
            if (spectatorCount > 0) {
                player.method_43496(
                    class_2561.method_43470("Spectateurs: ")
                        .method_27692(class_124.field_1068)
                        .method_10852(class_2561.method_43470("$spectatorCount").method_27692(class_124.field_1075))
                )
            }
        }
        player.method_43496(class_2561.method_43473())
    }

    private fun sendActionButtons(player: class_3222, session: LeagueSession?) {
        player.method_43496(
            class_2561.method_43470("Actions disponibles:")
                .method_27695(class_124.field_1054, class_124.field_1067)
        )

        // Exactly one main entry is shown: start when free, quit when this player holds the
        // session (matched by UUID, not by name), otherwise watch or stop watching depending on
        // whether this player is already spectating.
        if (session == null) {
            player.method_43496(
                class_2561.method_43470("  [ENTRER LA LIGUE]").method_27696(
                    class_2583.field_24360.method_10977(class_124.field_1060)
                        .method_10982(true)
                        .method_10958(class_2558(class_2558.class_2559.field_11750, "/league start"))
                        .method_10949(class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Cliquez pour entrer dans la ligue!")))
                )
            )
        } else if (session.playerId == player.method_5667()) {
            player.method_43496(
                class_2561.method_43470("  [ABANDONNER]").method_27696(
                    class_2583.field_24360.method_10977(class_124.field_1061)
                        .method_10982(true)
                        .method_10958(class_2558(class_2558.class_2559.field_11750, "/league quit"))
                        .method_10949(class_2568(class_2568.class_5247.field_24342,
                            class_2561.method_43470("Cliquez pour abandonner la ligue")))
                )
            )
        } else {
            if (LeagueSpectatorManager.isSpectating(player)) {
                player.method_43496(
                    class_2561.method_43470("  [ARRETER DE REGARDER]").method_27696(
                        class_2583.field_24360.method_10977(class_124.field_1054)
                            .method_10982(true)
                            .method_10958(class_2558(class_2558.class_2559.field_11750, "/league stopspectate"))
                            .method_10949(class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Cliquez pour arreter de regarder")))
                    )
                )
            } else {
                player.method_43496(
                    class_2561.method_43470("  [REGARDER]").method_27696(
                        class_2583.field_24360.method_10977(class_124.field_1075)
                            .method_10982(true)
                            .method_10958(class_2558(class_2558.class_2559.field_11750, "/league spectate"))
                            .method_10949(class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470("Cliquez pour regarder ${session.playerName}")))
                    )
                )
            }
        }

        // The status entry is added in every branch and, unlike the other entries, is not set
        // bold.
        player.method_43496(
            class_2561.method_43470("  [VOIR STATUT]").method_27696(
                class_2583.field_24360.method_10977(class_124.field_1080)
                    .method_10958(class_2558(class_2558.class_2559.field_11750, "/league status"))
                    .method_10949(class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470("Voir le statut de la ligue")))
            )
        )
    }

    private fun sendFooter(player: class_3222) {
        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("==========================================")
                .method_27692(class_124.field_1065)
        )
    }
}
