/*
 * Builds the league's chat text and either sends it to one player or returns it for the caller to
 * deliver. Short notices put the shared PREFIX in front of the message body and go out as one line
 * through sendPrefixed. Banner-style screens (stage start, stage victory, defeat, final victory,
 * status) instead send several separate lines through send, using empty literals as blank spacer
 * lines. Money amounts go through EconomyBridge.formatBalance, and a stage's type string goes
 * through the two private lookups at the bottom. The two broadcast builders return a component and
 * send nothing themselves.
 */
package com.evtator.pokemonleague.util

import com.evtator.pokemonleague.economy.EconomyBridge
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_5250

/**
 * Utilitaires pour afficher des messages formates aux joueurs.
 */
object Messages {

    /**
     * Prefix pour tous les messages de la ligue.
     */
    private val PREFIX: class_5250 = class_2561.method_43473()
        .method_10852(class_2561.method_43470("[").method_27692(class_124.field_1063))
        .method_10852(class_2561.method_43470("Pokemon League").method_27695(class_124.field_1065, class_124.field_1067))
        .method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1063))

    // ==========================================
    // Messages generaux
    // ==========================================

    /**
     * Envoie un message formate a un joueur.
     */
    fun sendPrefixed(player: class_3222, message: class_2561) {
        // PREFIX is one value built when the object is initialised and shared by every prefixed
        // message, including the broadcasts. Each message therefore goes through method_27661 on
        // PREFIX before the body is chained on, rather than chaining onto PREFIX itself.
        player.method_43496(PREFIX.method_27661().method_10852(message))
    }

    /**
     * Envoie un message simple sans prefix.
     */
    fun send(player: class_3222, message: class_2561) {
        // Sends the component as given, with no prefix. The banner methods below use this for each
        // line they send, including the blank spacer lines.
        player.method_43496(message)
    }

    // ==========================================
    // Messages d'entree
    // ==========================================

    fun enterSuccess(player: class_3222) {
        // Shown once a player has been let into the league. The body has three styled pieces, with
        // the league name styled apart from the text around it.
        val message = class_2561.method_43470("Bienvenue dans la ").method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470("Ligue Pokemon").method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(" ! Bonne chance !").method_27692(class_124.field_1060))
        sendPrefixed(player, message)
    }

    /**
     * required is widened to Long because EconomyBridge.formatBalance is called with a Long. The
     * amount text is built from that formatted value followed by the word Pokedollars.
     */
    fun enterFailBalance(player: class_3222, required: Int) {
        val message = class_2561.method_43470("Fonds insuffisants ! ").method_27692(class_124.field_1061)
            .method_10852(class_2561.method_43470("Il vous faut ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43470("${EconomyBridge.formatBalance(required.toLong())} Pokedollars").method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(".").method_27692(class_124.field_1080))
        sendPrefixed(player, message)
    }

    /**
     * occupiedBy is placed into the text exactly as passed, with no null or blank handling here.
     * The caller decides what name to show.
     */
    fun enterFailOccupied(player: class_3222, occupiedBy: String) {
        val message = class_2561.method_43470("La ligue est deja occupee par ").method_27692(class_124.field_1061)
            .method_10852(class_2561.method_43470(occupiedBy).method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" !").method_27692(class_124.field_1061))
        sendPrefixed(player, message)
    }

    /**
     * The count in this message is fixed text ("1 Pokemon") and does not come from any parameter.
     */
    fun enterFailTeam(player: class_3222) {
        val message = class_2561.method_43470("Vous avez besoin d'au moins ").method_27692(class_124.field_1061)
            .method_10852(class_2561.method_43470("1 Pokemon").method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" dans votre equipe !").method_27692(class_124.field_1061))
        sendPrefixed(player, message)
    }

    // ==========================================
    // Messages de combat
    // ==========================================

    fun stageStart(player: class_3222, stageNumber: Int, championName: String, type: String) {
        // The stage banner is seven separate lines. A blank line and a rule line come first, then
        // the stage number, champion and type lines, then a closing rule and a blank line.
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("==========================================").method_27692(class_124.field_1064))
        send(player, class_2561.method_43470("          ETAGE $stageNumber").method_27695(class_124.field_1076, class_124.field_1067))
        send(player, class_2561.method_43470("     Champion: ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(championName).method_27695(class_124.field_1065, class_124.field_1067)))
        // The type line takes its label from getTypeDisplay and its style from getTypeColor, and
        // both are given the same raw type string. For example, "Fire" shows as "Feu" with the
        // style chosen for "fire".
        send(player, class_2561.method_43470("     Type: ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470(getTypeDisplay(type)).method_27692(getTypeColor(type))))
        send(player, class_2561.method_43470("==========================================").method_27692(class_124.field_1064))
        send(player, class_2561.method_43470(""))
    }

    /**
     * credits is formatted the same way as in enterFailBalance. The " + items !" text is always
     * appended and does not depend on what was actually given.
     */
    fun victoryStage(player: class_3222, stageNumber: Int, credits: Int) {
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("   VICTOIRE !").method_27695(class_124.field_1060, class_124.field_1067))
        send(player, class_2561.method_43470("   Etage $stageNumber complete !").method_27692(class_124.field_1065))
        send(player, class_2561.method_43470("   + ").method_27692(class_124.field_1080)
            .method_10852(class_2561.method_43470("${EconomyBridge.formatBalance(credits.toLong())} Pokedollars").method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" + items !").method_27692(class_124.field_1080)))
        send(player, class_2561.method_43470(""))
    }

    /**
     * Sent as a single prefixed line, with the middle phrase given two styles at once.
     */
    fun healTeam(player: class_3222) {
        val message = class_2561.method_43470("Votre equipe a ete ").method_27692(class_124.field_1075)
            .method_10852(class_2561.method_43470("completement soignee").method_27695(class_124.field_1060, class_124.field_1067))
            .method_10852(class_2561.method_43470(" !").method_27692(class_124.field_1075))
        sendPrefixed(player, message)
    }

    /**
     * stageNumber is shown exactly as passed, so the caller decides whether stages are counted
     * from 0 or 1.
     */
    fun defeat(player: class_3222, stageNumber: Int) {
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("   DEFAITE...").method_27695(class_124.field_1061, class_124.field_1067))
        send(player, class_2561.method_43470("   Vous avez ete vaincu a l'Etage $stageNumber.").method_27692(class_124.field_1080))
        send(player, class_2561.method_43470("   Bonne chance la prochaine fois !").method_27692(class_124.field_1054))
        send(player, class_2561.method_43470(""))
    }

    /**
     * A single prefixed line with one style and no parameters besides the recipient.
     */
    fun quit(player: class_3222) {
        val message = class_2561.method_43470("Vous avez quitte la Ligue.").method_27692(class_124.field_1054)
        sendPrefixed(player, message)
    }

    /**
     * The final banner is eleven separate lines framed by rule lines, with blank lines spaced
     * between the title lines.
     */
    fun finalVictory(player: class_3222) {
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("==========================================").method_27692(class_124.field_1065))
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("      FELICITATIONS !").method_27695(class_124.field_1065, class_124.field_1067))
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("   Vous etes le nouveau").method_27692(class_124.field_1054))
        send(player, class_2561.method_43470("      CHAMPION").method_27695(class_124.field_1076, class_124.field_1067))
        send(player, class_2561.method_43470("   de la Ligue Pokemon !").method_27692(class_124.field_1054))
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("==========================================").method_27692(class_124.field_1065))
        send(player, class_2561.method_43470(""))
    }

    // ==========================================
    // Messages broadcast (global)
    // ==========================================

    fun broadcastEnter(playerName: String): class_2561 {
        // Returns the component instead of sending it, so the caller chooses who receives it. The
        // prefix is reached through method_27661 in the same way as in sendPrefixed.
        return PREFIX.method_27661()
            .method_10852(class_2561.method_43470(playerName).method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" est entre dans la ").method_27692(class_124.field_1080))
            .method_10852(class_2561.method_43470("Ligue Pokemon").method_27692(class_124.field_1065))
            .method_10852(class_2561.method_43470(" !").method_27692(class_124.field_1080))
    }

    /**
     * Built like broadcastEnter, but the player's name gets two styles instead of one. As with
     * broadcastEnter, nothing is sent from here.
     */
    fun broadcastVictory(playerName: String): class_2561 {
        return PREFIX.method_27661()
            .method_10852(class_2561.method_43470(playerName).method_27695(class_124.field_1065, class_124.field_1067))
            .method_10852(class_2561.method_43470(" a conquis la ").method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470("Ligue Pokemon").method_27692(class_124.field_1065))
            .method_10852(class_2561.method_43470(" et est devenu ").method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470("CHAMPION").method_27695(class_124.field_1076, class_124.field_1067))
            .method_10852(class_2561.method_43470(" !").method_27692(class_124.field_1060))
    }

    // ==========================================
    // Messages admin
    // ==========================================

    fun adminSetSpawn(player: class_3222, stageNumber: Int, type: String) {
        // type is shown as passed, without going through getTypeDisplay. The stage number is
        // turned into its own piece through string interpolation so it can be styled on its own.
        val message = class_2561.method_43470("Position ").method_27692(class_124.field_1060)
            .method_10852(class_2561.method_43470(type).method_27692(class_124.field_1054))
            .method_10852(class_2561.method_43470(" pour l'Etage ").method_27692(class_124.field_1060))
            .method_10852(class_2561.method_43470("$stageNumber").method_27692(class_124.field_1065))
            .method_10852(class_2561.method_43470(" definie !").method_27692(class_124.field_1060))
        sendPrefixed(player, message)
    }

    fun adminReload(player: class_3222) {
        val message = class_2561.method_43470("Configuration rechargee !").method_27692(class_124.field_1060)
        sendPrefixed(player, message)
    }

    /**
     * message is shown as-is with a single style, so the wording is entirely up to the caller.
     */
    fun adminError(player: class_3222, message: String) {
        val comp = class_2561.method_43470(message).method_27692(class_124.field_1061)
        sendPrefixed(player, comp)
    }

    // ==========================================
    // Status
    // ==========================================

    fun status(player: class_3222, isOccupied: Boolean, occupiedBy: String?, currentStage: Int) {
        // occupiedBy and currentStage are only read in the occupied branch. When isOccupied is
        // false, both are ignored.
        send(player, class_2561.method_43470(""))
        send(player, class_2561.method_43470("=== Statut de la Ligue Pokemon ===").method_27692(class_124.field_1065))

        if (isOccupied) {
            send(player, class_2561.method_43470("Statut: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("OCCUPEE").method_27692(class_124.field_1061)))
            // A null occupiedBy is shown as "Inconnu".
            send(player, class_2561.method_43470("Joueur: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(occupiedBy ?: "Inconnu").method_27692(class_124.field_1054)))
            // The total of 7 is fixed text, not a parameter. For example, currentStage 3 shows as
            // "3/7", and a value above 7 is printed without any check.
            send(player, class_2561.method_43470("Etage actuel: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("$currentStage/7").method_27692(class_124.field_1075)))
        } else {
            send(player, class_2561.method_43470("Statut: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("LIBRE").method_27692(class_124.field_1060)))
            send(player, class_2561.method_43470("Utilisez ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("/league start").method_27692(class_124.field_1054))
                .method_10852(class_2561.method_43470(" pour entrer !").method_27692(class_124.field_1080)))
        }

        // This closing rule is shorter than the "=== Statut ... ===" header line, so the two do
        // not line up in width.
        send(player, class_2561.method_43470("==================================").method_27692(class_124.field_1065))
        send(player, class_2561.method_43470(""))
    }

    // ==========================================
    // Helpers internes
    // ==========================================

    private fun getTypeDisplay(type: String): String {
        // The input is lowercased before matching, so "FIRE" and "fire" both give "Feu". Any other
        // value keeps its original case and only has its first character uppercased, so "ice"
        // gives "Ice" and an empty string stays empty.
        return when (type.lowercase()) {
            "dragon" -> "Dragon"
            "bug" -> "Insecte"
            "dark" -> "Tenebres"
            "fire" -> "Feu"
            "rock" -> "Roche"
            "grass" -> "Plante"
            "water" -> "Eau"
            else -> type.replaceFirstChar { it.uppercase() }
        }
    }

    private fun getTypeColor(type: String): class_124 {
        // Matching is case-insensitive and uses the same seven keys as getTypeDisplay. Any other
        // type gets the else constant.
        return when (type.lowercase()) {
            "dragon" -> class_124.field_1076
            "bug" -> class_124.field_1077
            "dark" -> class_124.field_1064
            "fire" -> class_124.field_1061
            "rock" -> class_124.field_1080
            "grass" -> class_124.field_1060
            "water" -> class_124.field_1078
            else -> class_124.field_1068
        }
    }
}
