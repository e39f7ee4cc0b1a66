/*
 * Drives ranked and unranked matches on a fresh server per test by sending player commands, menu
 * clicks, ticks and simulated wins, and checking the text each line returns. Helpers join players
 * with a level-50 Pikachu and funds, read an invitation id from the partner's clickable accept
 * line, and edit config JSON on disk before an admin reload. Timing rests on tick counts: a match
 * is found within 20 ticks once two players are queued, and its battle starts about 100 ticks
 * later, so "tick 120" covers both steps.
 */
package com.evtator.pokemonleague;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ranked and unranked matches: the /combat tree, its menus, the queue, matches, invitations and seasons. */
class RankedTest {
    /**
     * Handle of this test's server; null when the start failed, which stop tolerates.
     */
    private Main.Handle server;

    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** Runs the line and checks that its output holds each text. */
    private String expect(String line, String... texts) throws Exception {
        // Runs the line once and checks every fragment against that one output, so several results
        // of a single action can be asserted together; a failure message carries the whole output.
        String out = server.line(line);
        for (String text : texts) assertTrue(out.contains(text), line + " gave: " + out);
        return out;
    }

    /** Joins each player with a Pokémon and 1000,00 Pokedollars. */
    private void players(String... names) throws Exception {
        // The funds come from the guishop default balance, which the ranked entry fee of 1,00 and
        // the match rewards later change.
        for (String name : names) {
            server.line("join " + name);
            server.line("pokemon " + name + " pikachu level=50");
            server.line("/guishop balance guishop:default add " + name + " 100000");
        }
    }

    /** NAME invites PARTNER to MODE; returns the invitation's id, from the partner's clickable line. */
    private String invite(String name, String partner, String mode) throws Exception {
        // The regex takes the 36-character id form of hex digits and dashes that follows "/combat
        // accept" in the output; the same output must also hold the inviter's confirmation for the
        // partner.
        Matcher id = Pattern.compile("/combat accept ([0-9a-f-]{36})").matcher(expect(name + ": /combat invite " + partner + " " + mode, "Invitation envoyee a " + partner));
        // find must succeed before group is called, or group throws IllegalStateException.
        assertTrue(id.find());
        return id.group(1);
    }

    /**
     * Replaces an exact substring in the file on disk, so the text must match the file's current
     * formatting; the running server sees nothing until the matching admin reload.
     */
    private static void editConfig(String name, String from, String to) throws Exception {
        Path file = Path.of("config", "pokemonleague", name);
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    @Test
    void mainMenuButtonsDoWhatTheyShow() throws Exception {
        players("Ash", "Misty");
        // The main Combat menu puts Unranked 1v1 in slot 10, Ranked 1v1 in slot 15 and the season
        // button in slot 24.
        expect("Ash: /combat", "slot 10: Unranked 1v1", "slot 15: Ranked 1v1", "slot 24: Saison | Saison 1");
        // Ranked 1v1 charges the 1,00 entry at once and opens the waiting screen; slot 8 of that
        // screen leaves the queue and refunds the same amount.
        expect("click Ash 15", "-1,00 Pokedollars (Entree Combat Ranked)", "[screen Ash] En Attente...", "Mode: Ranked 1v1");
        expect("click Ash 8", "+1,00 Pokedollars (Remboursement)", "Vous avez quitte la file d'attente.");
        server.line("Ash: /combat");
        // Unranked takes no fee, so only the join message and the waiting screen are checked.
        expect("click Ash 10", "Vous avez rejoint la file Unranked 1v1!", "[screen Ash] En Attente...");
        server.line("close Ash");
        // Closing the waiting screen keeps the player queued, and the main menu then shows a queue
        // button in slot 4 that leaves the queue.
        expect("Ash: /combat", "slot 4: En File d'Attente");
        expect("click Ash 4", "Vous avez quitte la file d'attente.");
        // Each row holds the main-menu slot to click, a text its screen must show, and the slot of
        // that screen's back button, which must lead back to the Combat screen.
        String[][] buttons = {{"20", "Mes Stats Combat", "22"}, {"22", "Leaderboard 1v1", "31"}, {"24", "Saison 1", "22"},
            {"11", "Mode: Unranked 2v2", "31"}, {"16", "Mode: Ranked 2v2", "31"}};
        server.line("Ash: /combat");
        for (String[] button : buttons) {
            expect("click Ash " + button[0], button[1]);
            expect("click Ash " + button[2], "[screen Ash] Combat");
        }
        // Slot 22 opens the 1v1 leaderboard, whose slot 4 switches to the 2v2 board; slot 31 goes
        // back, and the Ranked 2v2 button leads to a partner list whose slot 10 invites Misty, the
        // only other player online.
        server.line("click Ash 22");
        expect("click Ash 4", "[screen Ash] Leaderboard 2v2");
        server.line("click Ash 31");
        server.line("click Ash 16");
        expect("click Ash 10", "Ash vous invite en Ranked 2v2!");
        expect("Ash: /combat", "[screen Ash] Combat");
        // Slot 13 of the Combat screen leads to the duel mode screen.
        expect("click Ash 13", "[screen Ash] Duel - Choix du Mode");
    }

    @Test
    void queueTakesEachModeNameAndRefuses() throws Exception {
        players("Ash", "Misty");
        for (String mode : new String[]{"r1v1", "1v1"}) {
            // The expression maps r1v1 to Ranked and 1v1 to Unranked; each name joins its queue
            // and can be left again.
            expect("Ash: /combat queue " + mode, "Vous avez rejoint la file " + (mode.contains("r") && !mode.startsWith("un") ? "Ranked" : "Unranked") + " 1v1!");
            expect("Ash: /combat leave", "Vous avez quitte la file d'attente.");
        }
        for (String mode : new String[]{"ranked2v2", "2v2"}) {
            // Neither 2v2 name can be queued alone; the refusal points to the invite command with
            // the same mode name.
            expect("Ash: /combat queue " + mode, "Pour le 2v2, utilisez: /combat invite <joueur> " + mode);
        }
        expect("Ash: /combat queue 3v3", "Mode invalide!");
        expect("Ash: /combat leave", "Vous n'etes pas dans une file d'attente!");
        expect("Ash: /combat status", "Vous n'etes pas dans une file d'attente!");
        server.line("Ash: /combat queue 1v1");
        expect("Ash: /combat status", "Mode: Unranked 1v1", "Joueurs en file: 1");
        // A second join while already queued is refused.
        expect("Ash: /combat queue 1v1", "Vous ne pouvez pas rejoindre la file maintenant!");
        server.line("join Brock");
        // Brock joined without funds, so the 1,00 ranked entry is refused.
        expect("Brock: /combat queue r1v1", "Brock n'a pas assez de Pokedollars! (1,00 requis)");
        server.line("op Misty");
        server.line("/guishop balance guishop:default add Misty 100000");
        // An op who starts the rock gym is busy there, and his queue join gets the same refusal as
        // an already queued player.
        expect("Misty: /gym admin start rock", "Vous entrez dans l'Arene Roche");
        expect("Misty: /combat queue 1v1", "Vous ne pouvez pas rejoindre la file maintenant!");
    }

    @Test
    void rankedMatchesScoreEloStreaksRewardsAndRanks() throws Exception {
        players("Ash", "Misty");
        // The diamonds show that the inventory is taken during the match and given back after it.
        server.line("/give Ash diamond 2");
        server.line("/combat admin setelo Ash 140");
        // Ash at 140 and 165 beats Misty at 100 and 160: a rank up, then a second win in a row
        String[][] results = {{"Rang superieur: Hyper Ball", "+3,00 Pokedollars (Victoire Ranked)", "Rang inferieur: Poke Ball"},
            {"+3,00 Pokedollars (Victoire Ranked) +0,50 (Serie x2)", "Rang inferieur: Super Ball"}};
        for (String[] result : results) {
            // Only the second round resets Misty, to 160; by then Ash holds 165 from the first
            // win.
            if (result.length == 2) server.line("/combat admin setelo Misty 160");
            server.line("Misty: /combat queue r1v1");
            server.line("Ash: /combat queue r1v1");
            // Twenty ticks after both players are queued, the match is found, Ash is teleported to
            // an arena and a five-second countdown starts.
            expect("tick 20", "Match trouve! Ranked 1v1", "Arene: ", "[teleport Ash]", "Combat dans 5...");
            assertFalse(server.line("inventory Ash").contains("diamond"));
            // A hundred ticks later the battle starts under the Bag Clause, and held items cannot
            // be given while it runs.
            expect("tick 100", "[battle] started (singles, Bag Clause): ");
            expect("helditem Ash 0 cobblemon:leftovers", "Les items sont desactives dans ce combat!", "Pikachu was not given");
            // Both rounds move 25 each way: Ash goes 140 to 165 (rank up to Hyper Ball), then 165
            // to 190; Misty goes 100 to 75 (Poke Ball), then 160 to 135 (Super Ball).
            String out = expect("win Ash", "+25 ELO!", "-25 ELO", "=== FIN DU COMBAT ===", "Vainqueur(s): Ash");
            for (String text : result) assertTrue(out.contains(text), out);
            // A hundred ticks after the result both players are sent back, the diamonds return and
            // held items can be given again.
            expect("tick 100", "[teleport Ash]", "[teleport Misty]");
            expect("inventory Ash", "2 minecraft:diamond");
            expect("helditem Ash 0 cobblemon:leftovers", "Pikachu holds cobblemon:leftovers");
        }
        // 1000,00 at the start, minus two 1,00 entries, plus 3,00, then 3,00 with the 0,50 streak
        // bonus, gives 1004.50.
        expect("/guishop balance guishop:default get Ash", "Ash has 1004.50");
        server.line("Ash: /combat");
        expect("click Ash 20", "Victoires: 2 / Defaites: 0", "Meilleure serie: 2 / Serie actuelle: 2");
        expect("Ash: /combat stats Misty", "=== Stats de Misty ===", "Rang: Super Ball | ELO: 135", "W/L: 0/2");
        expect("Ash: /combat leaderboard", "#1 Ash - Hyper Ball (190 ELO, 2/0)", "#2 Misty - Super Ball (135 ELO, 0/2)");
        expect("Ash: /combat leaderboard 2v2", "Aucun joueur classe!");
        // At 190 ELO with 10 left, Ultra Ball starts at 200.
        expect("Ash: /combat rank", "1v1: Hyper Ball (190 ELO)", "1v1 \u2192 Ultra Ball: 10 ELO restants");
        expect("Ash: /combat season", "=== Saison 1 ===", "Rang actuel: Hyper Ball", "- 10,00 Pokedollars", "- 2x Rare Candy");
    }

    @Test
    void unrankedMatchesCountWinsAndLossesOnly() throws Exception {
        players("Ash", "Misty");
        server.line("Misty: /combat queue 1v1");
        // An unranked join prints no entry fee line.
        assertFalse(server.line("Ash: /combat queue 1v1").contains("Entree"));
        server.line("tick 120");
        String out = expect("win Misty", "(Unranked - pas d'impact sur l'ELO)");
        assertFalse(out.contains("ELO!"), out);
        server.line("tick 100");
        // The ranked stats keep the base 100 ELO and 0/0; only the unranked counters moved.
        expect("Ash: /combat stats", "Rang: Super Ball | ELO: 100", "W/L: 0/0");
        server.line("Ash: /combat");
        expect("click Ash 20", "Unranked Wins: 0 / Unranked Losses: 1");
    }

    @Test
    void twoVersusTwoTeamsFormByInvitationAndFightWithTheirOwnElo() throws Exception {
        players("Ash", "Misty", "Brock", "Gary");
        // setelo with the 2v2 suffix changes only the 2v2 rating, leaving Misty's 1v1 rating
        // alone.
        server.line("/combat admin setelo Misty 300 2v2");
        String id = invite("Ash", "Misty", "ranked2v2");
        // Only the invited player may accept; the inviter's own accept is refused.
        expect("Ash: /combat accept " + id, "Cette invitation ne vous est pas destinee!");
        // Accepting queues both players as a team and charges the entry to the inviter as well as
        // to the partner.
        expect("Misty: /combat accept " + id, "Vous avez rejoint la file Ranked 2v2 avec Ash!", "Misty a accepte!", "[to Ash] -1,00 Pokedollars");
        expect("Gary: /combat decline " + invite("Brock", "Gary", "ranked2v2"), "Invitation annulee: Gary a refuse l'invitation");
        // A declined invitation is gone, so Brock sends a fresh one for Gary to accept.
        server.line("Gary: /combat accept " + invite("Brock", "Gary", "ranked2v2"));
        expect("tick 120", "[battle] started (multi, Bag Clause): Ash & Misty vs Brock & Gary");
        // the team's average is 200 (Misty's 300, Ash's 100): a win over 100 gains 20 and costs the losers 30
        expect("win Misty", "[to Ash] +20 ELO!", "[to Misty] +20 ELO!", "[to Misty] +5,00 Pokedollars (Victoire Ranked)", "[to Gary] -30 ELO");
        server.line("tick 100");
        // 300 plus the 20 from the win gives 320, which is in Master Ball.
        expect("Misty: /combat stats", "Rang: Master Ball | ELO: 320", "W/L: 1/0");
        id = invite("Ash", "Brock", "2v2");
        // Once this wait and the following tick have passed, the invitation expires, the inviter
        // is told, and accepting its id fails.
        server.line("wait 31");
        expect("tick 100", "[to Ash] Invitation annulee: Invitation expiree");
        expect("Brock: /combat accept " + id, "Cette invitation n'existe plus!");
    }

    @Test
    void aQuitOrADisconnectLosesTheMatchAndEndsItsBattle() throws Exception {
        players("Ash", "Misty");
        server.line("Misty: /combat queue r1v1");
        server.line("Ash: /combat queue r1v1");
        server.line("tick 120");
        // A quit after the battle has started is a loss with normal scoring; it also ends the
        // battle and teleports the quitter back.
        expect("Ash: /combat quit", "Vous avez abandonne le match...", "[to Misty] +25 ELO!", "[to Ash] -25 ELO", "[battle] ended", "[teleport Ash]");
        expect("Ash: /combat quit", "Vous n'etes pas dans un match!");
        // a disconnect during the countdown gives the other player's fee back
        server.line("Misty: /combat queue r1v1");
        server.line("Ash: /combat queue r1v1");
        server.line("tick 20");
        // Only 20 ticks have passed, so the match is still in its countdown.
        expect("leave Misty", "[to Ash] +1,00 Pokedollars (Remboursement)");
        server.line("join Misty");
        // so does a quit during the countdown, which scores nothing
        server.line("Misty: /combat queue r1v1");
        server.line("Ash: /combat queue r1v1");
        server.line("tick 20");
        assertFalse(expect("Misty: /combat quit", "[to Ash] +1,00 Pokedollars (Remboursement)").contains("ELO"));
        server.line("Misty: /combat queue r1v1");
        server.line("Ash: /combat queue r1v1");
        expect("tick 120", "[battle] started");
        // By now Ash holds 75 and Misty 125, since the countdown quit scored nothing, so Ash's win
        // over the higher-rated Misty gains 30 rather than 25.
        expect("leave Misty", "[to Ash] Misty s'est deconnecte!", "[to Ash] +30 ELO!", "[battle] ended");
        // Only the first quit and this disconnect count; the countdown exits left the record
        // untouched.
        expect("Ash: /combat stats", "W/L: 1/1");
        // Misty's second win follows a loss: a streak of 1, with no streak bonus
        server.line("join Misty");
        server.line("Misty: /combat queue r1v1");
        server.line("Ash: /combat queue r1v1");
        server.line("tick 120");
        assertFalse(expect("win Misty", "[to Misty] +2,50 Pokedollars (Victoire Ranked)").contains("Serie"));
        // a quit after the result scores nothing again and only sends everyone back early
        assertFalse(expect("Ash: /combat quit", "[teleport Misty]").contains("ELO"));
        // The early return replaces the scheduled one, so the next 100 ticks teleport nobody.
        assertFalse(server.line("tick 100").contains("[teleport"));
    }

    @Test
    void adminCommandsSetEloEndSessionsClearQueuesAndResetTheSeason() throws Exception {
        players("Ash", "Misty", "Brock");
        // The admin gets a confirmation and the player is told as well.
        expect("/combat admin setelo Ash 520", "ELO 1v1 de Ash defini a 520", "Votre ELO 1v1 a ete defini a 520 par un admin!");
        expect("/combat admin setelo Misty 160 2v2", "ELO 2v2 de Misty defini a 160");
        server.line("Misty: /combat queue 1v1");
        server.line("Brock: /combat queue 1v1");
        server.line("tick 20");
        // The unranked session found 20 ticks after queueing counts as one forced end, and its
        // players hear that the match was cancelled.
        expect("/combat admin forceend", "1 session(s) ranked terminees de force!", "[to Brock] Le match a ete annule.");
        server.line("Brock: /combat queue r1v1");
        // Clearing the queues refunds the ranked entry Brock paid.
        expect("/combat admin clearqueue", "Toutes les files d'attente ont ete videes!", "[to Brock] +1,00 Pokedollars (Remboursement)");
        expect("Brock: /combat status", "Vous n'etes pas dans une file d'attente!");
        // with a base ELO of 150, each reset leaves everyone in Hyper Ball, whose credits and items reach an offline player at the next join
        editConfig("ranked_config.json", "\"baseElo\": 100", "\"baseElo\": 150");
        // The edited baseElo only takes effect after this reload.
        expect("/combat admin reload", "Configuration ranked rechargee!");
        // Misty is offline for the reset, so her rewards must wait for her next join.
        server.line("leave Misty");
        // Ash at 520 reaches Cherish Ball, which pays 100,00.
        expect("/combat admin reset", "Rang atteint: Cherish Ball", "+ 100,00 Pokedollars", "=== NOUVELLE SAISON 2 ===", "reinitialises a 150!", "Nouvelle saison: 2");
        server.line("Ash: /combat");
        expect("click Ash 24", "L'ELO sera reinitialise a 150");
        // 1000,00 plus the 100,00 Cherish Ball reward.
        expect("/guishop balance guishop:default get Ash", "Ash has 1100.00");
        expect("inventory Ash", "15 cobblemon:rare_candy", "2 cobblemon:master_ball");
        expect("/combat admin reset", "Nouvelle saison: 3");
        // Misty was offline through both resets; the 4 rare candies and the 20,00 above her
        // starting 1000,00 match two sets of the Hyper Ball rewards of 10,00 and 2x Rare Candy
        // listed earlier.
        expect("join Misty", "Vous avez recu vos recompenses de saison!");
        expect("inventory Misty", "4 cobblemon:rare_candy");
        expect("/guishop balance guishop:default get Misty", "Misty has 1020.00");
    }

    @Test
    void aTeamWithNoFreeArenaStaysQueuedTogetherAndTheArenaIsClosedToGyms() throws Exception {
        players("Ash", "Misty", "Brock", "Gary", "Tracey", "Dawn");
        // one arena left: the first gym
        Path file = Path.of("config", "pokemonleague", "gym_config.json");
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        while (config.getAsJsonArray("gyms").size() > 1) config.getAsJsonArray("gyms").remove(1);
        Files.writeString(file, config.toString());
        server.line("/gym admin reload");
        server.line("Tracey: /combat queue 1v1");
        server.line("Dawn: /combat queue 1v1");
        // Tracey and Dawn take the one arena, the rock gym's.
        expect("tick 20", "Arene: Arene Roche d'Argenta");
        server.line("op Ash");
        server.line("/guishop balance guishop:default add Ash 100000");
        // An arena held by a match refuses a gym start.
        expect("Ash: /gym admin start rock", "Cette arene est occupee");
        server.line("Misty: /combat accept " + invite("Ash", "Misty", "2v2"));
        server.line("Gary: /combat accept " + invite("Brock", "Gary", "2v2"));
        // Both teams match but find no free arena, and each stays queued as a team.
        expect("tick 20", "[to Ash] Aucune arene disponible! Vous restez en file d'attente.");
        server.line("tick 100");
        // Tracey's win ends the match, and the arena is released after the return delay.
        server.line("win Tracey");
        // Within the next 120 ticks the waiting teams are matched and sent into the freed arena.
        expect("tick 120", "[to Gary] Match trouve! Unranked 2v2");
    }

    @Test
    void thePartnerMenuInvitesOnlyThePlayersItShows() throws Exception {
        // Twenty-one players, P0 to P20, so P0 has twenty possible partners.
        for (int i = 0; i < 21; i++) server.line("join P" + i);
        String out = expect("P0: /combat queue 2v2", "Pour le 2v2");
        server.line("close P0");
        server.line("P0: /combat");
        out = server.line("click P0 11");
        // The partner list stops at slot 30, which holds P17, and slot 32 stays empty.
        assertTrue(out.contains("slot 30: P17") && !out.contains("slot 32:"), out);
        // Clicking the empty slot invites nobody.
        assertFalse(server.line("click P0 32").contains("invite"));
        expect("click P0 30", "[to P17] P0 vous invite en Unranked 2v2!");
    }

    @Test
    void aFleeEndsTheMatchAndFreesEveryPlayersHeldItems() throws Exception {
        players("Ash", "Misty");
        server.line("Misty: /combat queue r1v1");
        server.line("Ash: /combat queue r1v1");
        server.line("tick 120");
        // A flee counts as a loss and scores the same ±25 as a win at equal standing.
        expect("flee Misty", "[to Ash] +25 ELO!", "[to Misty] -25 ELO");
        // The match no longer blocks items, so the winner's Pikachu can hold one again.
        expect("helditem Ash 0 cobblemon:leftovers", "Pikachu holds cobblemon:leftovers");
    }
}
