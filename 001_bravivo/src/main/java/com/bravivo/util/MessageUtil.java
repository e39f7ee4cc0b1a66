/*
 * Sends colored chat text to one player and builds clickable duel invitations. The four send
 * helpers either pass a component through or wrap a string with one fixed color, and all deliver
 * through method_7353 with false as the second argument. The two invitation senders build a
 * message by appending styled parts to an empty root. Both reuse createClickableButton, so the
 * accept and deny buttons differ only in label, command, color and hover text. Nothing is kept
 * between calls.
 */
package com.bravivo.util;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Utilitaire pour l'envoi de messages aux joueurs
 */
public class MessageUtil {

    /**
     * Envoie un message texte simple à un joueur
     */
    public static void sendMessage(class_3222 player, class_2561 message) {
        // Delivers the component unchanged; the color helpers below use the same call with the
        // same false flag.
        player.method_7353(message, false);
    }

    /**
     * Envoie un message de succès (vert)
     */
    public static void sendSuccess(class_3222 player, String message) {
        player.method_7353(
                class_2561.method_43470(message).method_27692(class_124.field_1060),
                false
        );
    }

    /**
     * Envoie un message d'erreur (rouge)
     */
    public static void sendError(class_3222 player, String message) {
        player.method_7353(
                class_2561.method_43470(message).method_27692(class_124.field_1061),
                false
        );
    }

    /**
     * Envoie un message d'information (jaune)
     */
    public static void sendInfo(class_3222 player, String message) {
        player.method_7353(
                class_2561.method_43470(message).method_27692(class_124.field_1054),
                false
        );
    }

    /**
     * Crée un texte cliquable avec une action
     */
    public static class_2561 createClickableButton(String label, String command, class_124 color, String hoverText) {
        // Styles the label with the given color plus field_1067, then edits its style to attach a
        // field_11750 click event carrying the command and a hover event showing hoverText as
        // plain text. The command string is used as given, leading slash included.
        return class_2561.method_43470(label)
                .method_27695(color, class_124.field_1067)
                .method_27694(style -> style
                        .method_10958(new class_2558(
                                class_2558.class_2559.field_11750,
                                command
                        ))
                        .method_10949(new class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470(hoverText)
                        ))
                );
    }

    /**
     * Envoie un message d'invitation 1v1 cliquable
     */
    public static void sendDuelInvitation(
            class_3222 target,
            class_3222 challenger,
            String duelType,
            String invitationId
    ) {
        // Parts are appended in order to an empty root, so the prefix, challenger name, text and
        // buttons appear left to right. Both buttons embed the same invitationId, which ties them
        // to one invitation: an id of "42" yields "/duel accept 42" and "/duel deny 42". duelType
        // is inserted verbatim, so "1v1" gives " vous défie en duel 1v1! ".
        class_5250 message = class_2561.method_43470("")
                .method_10852(class_2561.method_43470("[BraviVo] ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470(challenger.method_5477().getString()).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" vous défie en duel " + duelType + "! ").method_27692(class_124.field_1068))
                .method_10852(createClickableButton("[Accepter]", "/duel accept " + invitationId, class_124.field_1060, "Cliquez pour accepter"))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(createClickableButton("[Refuser]", "/duel deny " + invitationId, class_124.field_1061, "Cliquez pour refuser"));

        // Only the target receives the message; the challenger is read just for its name.
        target.method_7353(message, false);
    }

    /**
     * Envoie un message d'invitation 2v2 cliquable
     */
    public static void sendTeamDuelInvitation(
            class_3222 target,
            class_3222 challenger,
            String partnerName,
            String opponent1Name,
            String opponent2Name,
            String invitationId
    ) {
        // The challenger's side is colored field_1061 and the opponents' side field_1078, the same
        // colors TeamType gives Team Rocket and Team Plasma. Partner and opponent names arrive as
        // plain strings and are shown exactly as passed. The newline part puts the buttons below
        // the matchup line.
        class_5250 message = class_2561.method_43470("")
                .method_10852(class_2561.method_43470("[BraviVo] ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470("Duel 2v2: ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(challenger.method_5477().getString() + " & " + partnerName)
                        .method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43470(" vs ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(opponent1Name + " & " + opponent2Name)
                        .method_27692(class_124.field_1078))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(createClickableButton("[Accepter]", "/duel accept " + invitationId, class_124.field_1060, "Cliquez pour accepter"))
                .method_10852(class_2561.method_43470(" "))
                .method_10852(createClickableButton("[Refuser]", "/duel deny " + invitationId, class_124.field_1061, "Cliquez pour refuser"));

        target.method_7353(message, false);
    }
}
