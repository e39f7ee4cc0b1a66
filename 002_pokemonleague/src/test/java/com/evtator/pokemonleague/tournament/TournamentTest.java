/*
 * Runs whole tournaments on a fresh server with an op named Admin. Helpers set the arenas and
 * other positions through the admin menus, create a tournament by menu clicks, and register
 * players with a Pikachu. playOut starts the tournament, jumps through the countdown, then loops
 * in 40-tick steps. In each step it reads every started battle from the output through BATTLE and
 * declares its first-named player the winner, until the results appear. The tests check admin
 * refusals, joining and leaving, the countdown, 1v1, best-of-three and 2v2 runs, the bracket
 * viewer and spectating, and disconnects during a match.
 */
package com.evtator.pokemonleague.tournament;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Tournaments from the mod's start: admin and player commands and menus, whole double-elimination runs, spectating, disconnects. */
class TournamentTest {
    /**
     * Group 1 is the first word after the colon and group 2 the first word after " vs ", so "Ash &
     * Misty vs Brock & Gary" gives Ash and Brock; [^\n]* keeps a match on one line.
     */
    private static final Pattern BATTLE = Pattern.compile("\\[battle\\] started \\([^)]*\\): (\\w+)[^\\n]* vs (\\w+)");
    private Main.Handle server;

    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
        run("join Admin", "op Admin");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /**
     * Each output is followed by a newline, so a regex can search a whole batch while BATTLE still
     * stays within one line.
     */
    private String run(String... lines) throws InterruptedException {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.line(line)).append('\n');
        return out.toString();
    }

    /** Two arenas, the waiting room, spectator area, end zone and podiums set through the admin menus. */
    private void positions() throws InterruptedException {
        // Each move comes before the click that records the admin's position: the first arena's
        // spots at x 100 and 110, the second's at 200 and 210, then 50,50, where players wait
        // after the countdown, 60, 70, and 80, 81, 82, with 80 as the champion's spot.
        run("Admin: /tournament admin positions", "click Admin 10", "move Admin 100 64 100", "click Admin 11", "move Admin 110 64 100",
            "click Admin 15", "click Admin 18", "click Admin 12", "move Admin 200 64 100", "click Admin 11", "move Admin 210 64 100",
            "click Admin 15", "click Admin 18", "move Admin 50 64 50", "click Admin 28", "move Admin 60 64 60", "click Admin 30",
            "move Admin 70 64 70", "click Admin 32", "move Admin 80 64 80", "click Admin 37", "move Admin 81 64 80", "click Admin 38",
            "move Admin 82 64 80", "click Admin 39", "close Admin");
    }

    /** Positions set, a tournament created through the menus (the clicks, "SLOT [BUTTON]," from the mode's), the players registered. */
    private void create(String menuClicks, String... players) throws InterruptedException {
        positions();
        run("Admin: /tournament admin create");
        // For example "11,35" picks 1v1 in slot 11 and creates with slot 35, and "15,35" creates a
        // 2v2 tournament.
        for (String click : menuClicks.split(",")) run("click Admin " + click);
        for (String player : players) run("join " + player, "pokemon " + player + " pikachu level=50", player + ": /tournament join");
    }

    /** Started, counted down, each battle won by the side of its first player, to the end of the ceremony. */
    private String playOut() throws InterruptedException {
        StringBuilder out = new StringBuilder();
        // 6000 ticks carry the clock to the countdown's end; the first battles appear in the later
        // 40-tick steps.
        String step = run("Admin: /tournament admin start", "tick 6000");
        // The cap of 400 steps ends a stalled run, after which the caller's assertions fail on the
        // missing results.
        for (int i = 0; i < 400 && !out.toString().contains("RESULTATS DU TOURNOI"); i++) {
            out.append(step);
            Matcher battle = BATTLE.matcher(step);
            while (battle.find()) out.append(run("win " + battle.group(1)));
            step = run("tick 40");
        }
        // The step holding the results plus 1240 more ticks is returned, so callers also see the
        // teleports and rewards that follow the results.
        return out + step + run("tick 1240");
    }

    /**
     * Returns the first capture group of the first match and fails the test if nothing matches.
     */
    private static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(matcher.find(), regex);
        return matcher.group(1);
    }

    @Test
    void adminCommandsOpenTheirMenusAndRefuseAsTheCodeSays() throws Exception {
        run("join Ash");
        // A non-op gets the command dispatcher's generic refusal, so the admin branch is not
        // visible to him.
        assertTrue(run("Ash: /tournament admin").contains("Unknown or incomplete command"));
        assertTrue(run("Admin: /tournament admin cancel").contains("Aucun tournoi en cours!"));
        // Creating before any arena is set is refused and points to the positions menu.
        assertTrue(run("Admin: /tournament admin create", "click Admin 11", "click Admin 35")
            .contains("Aucune arene configuree! Utilisez /tournament admin positions"));
        positions();
        // The second arena's second spot, at x 210, is saved to the tournament config.
        assertTrue(Files.readString(Path.of("config", "pokemonleague", "tournament_config.json")).contains("\"x\": 210.0"));
        assertTrue(run("Admin: /tournament admin gui").contains("Arenes: 2/4 configurees / Statut: COMPLET"));
        assertTrue(run("Admin: /tournament admin rewards").contains("[screen Admin] Configuration des Recompenses"));
        String created = run("Admin: /tournament admin create", "click Admin 11", "click Admin 35");
        assertTrue(created.contains("Tournoi 'Tournoi' cree!") && created.contains("[to Ash] Mode: 1v1 | Inscriptions ouvertes!"), created);
        assertTrue(run("Admin: /tournament admin create").contains("Un tournoi est deja en cours!"));
        // Four participants are the minimum to start.
        assertTrue(run("Admin: /tournament admin start").contains("Pas assez de participants! (minimum: 4)"));
        assertTrue(run("Admin: /tournament admin reload").contains("Configuration du tournoi rechargee!"));
        String cancelled = run("Admin: /tournament admin cancel");
        assertTrue(cancelled.contains("[to Ash] Le tournoi Tournoi a ete annule!") && cancelled.contains("Tournoi annule!"));
    }

    @Test
    void playersJoinAndLeaveThroughTheMenuAndCommandsWithTheirRefusals() throws Exception {
        run("join Ash", "pokemon Ash pikachu level=50");
        assertTrue(run("Ash: /tournament join").contains("Aucun tournoi en cours!"));
        assertTrue(run("Ash: /tournois", "close Ash").contains("[screen Ash] Tournoi"));
        // These clicks create a tournament limited to 8 places, as the "(1/8)" after the first
        // registration shows.
        create("11,22 1,22 1,22 1,35");
        assertTrue(run("Ash: /tournament").contains("slot 11: Rejoindre le Tournoi"));
        assertTrue(run("click Ash 11").contains("[TOURNOI] Ash s'est inscrit! (1/8)"));
        assertTrue(run("Ash: /tournois join").contains("Vous etes deja inscrit!"));
        assertTrue(run("Ash: /tournament leave").contains("Vous avez quitte le tournoi."));
        assertTrue(run("Ash: /tournament leave").contains("Vous n'etes pas inscrit a un tournoi!"));
        // Ash is busy in a gym and Lance is queued for combat, and both are refused registration.
        run("op Ash", "/guishop balance guishop:default add Ash 100000", "Ash: /gym admin start rock");
        assertTrue(run("Ash: /tournament join").contains("Vous ne pouvez pas rejoindre le tournoi (deja en combat/gym/duel)"));
        run("join Lance", "pokemon Lance pikachu level=50", "Lance: /combat queue 1v1");
        assertTrue(run("Lance: /tournament join").contains("Vous ne pouvez pas rejoindre le tournoi (deja en combat/gym/duel)"));
        for (String player : new String[]{"Misty", "Brock", "Gary", "Dawn", "May", "Iris", "Serena", "Cynthia"}) {
            run("join " + player, player + ": /tournament join");
        }
        // The eight players filled all eight places, so Lance is told it is full.
        assertTrue(run("Lance: /tournament join").contains("[to Lance] Le tournoi est complet!"));
        run("Admin: /tournament admin start");
        // After the start, leaving takes Dawn out without a teleport, and she cannot register
        // again.
        String left = run("Dawn: /tournament leave", "Dawn: /tournament join");
        assertTrue(left.contains("[to Dawn] Les inscriptions sont fermees!") && !left.contains("[teleport Dawn]"), left);
        // Seven registrants minus these four leaves three, below the minimum, so the tournament is
        // cancelled when the countdown ends.
        String under = run("Misty: /tournament leave", "Brock: /tournament leave", "Gary: /tournament leave", "May: /tournament leave", "tick 6000");
        assertTrue(under.contains("Pas assez de participants! (minimum: 4)") && under.contains("[to Iris] Le tournoi Tournoi a ete annule!"), under);
    }

    @Test
    void registrationIsBroadcastThenTheCountdownPreparesThePlayersAndSchedulesTheMatches() throws Exception {
        create("11,35", "Ash", "Misty", "Brock", "Gary");
        run("/give Ash apple 3");
        // The registration broadcast appears between tick 1190 and tick 1200, and this tournament
        // allows 32.
        assertFalse(run("tick 1190").contains("inscrits"));
        assertTrue(run("tick 10").contains("[to Gary] [TOURNOI] Tournoi - 4/32 inscrits"));
        // At 20 ticks a second, 5300 ticks reach the one-minute warning of the five-minute
        // countdown before any teleport.
        String countdown = run("Admin: /tournament admin start", "tick 5300");
        assertTrue(countdown.contains("COMMENCE DANS 5 MINUTES") && countdown.contains("Debut dans 2 minutes!")
            && countdown.contains("Debut dans 1 minute!") && !countdown.contains("[teleport Ash]"), countdown);
        String prepared = run("tick 200", "inventory Ash");
        // By tick 5500 players are at the waiting room spot and their inventories are emptied.
        assertTrue(prepared.contains("[teleport Ash] minecraft:overworld 50.0 64.0 50.0") && prepared.contains("[inventory Ash] empty"), prepared);
        assertTrue(run("Ash: /duel").contains("Vous ne pouvez pas lancer un duel pendant un tournoi ou un combat!"));
        assertTrue(run("Ash: /combat queue 1v1").contains("Vous ne pouvez pas rejoindre la file maintenant!"));
        // By tick 6200 the first winner round has started, with one battle in each arena at the
        // spots x 110 and x 210.
        String started = run("tick 700");
        assertTrue(started.contains("C'EST PARTI!") && started.contains("=== Winner R1 ===") && started.contains("Combat dans 5..."), started);
        assertTrue(started.contains("minecraft:overworld 110.0 64.0 100.0") && started.contains("minecraft:overworld 210.0 64.0 100.0"), started);
        assertEquals(2, BATTLE.matcher(started).results().count());
    }

    @Test
    void aTournamentOfFourPlaysToItsChampionWhoGetsMoneyAndTheRewardChestItems() throws Exception {
        create("11,35", "Ash", "Misty", "Brock", "Gary");
        // Admin's five diamonds go into the first-place chest; Ash moves and carries apples to
        // show that his spot and inventory come back after the tournament.
        String chest = run("/give Admin diamond 5", "/give Ash apple 3", "move Ash 5 64 5", "Admin: /tournament admin rewards",
            "click Admin 11", "click Admin 63", "click Admin 0", "click Admin 27");
        assertTrue(chest.contains("slot 0: Diamond x5") && chest.contains("slot 11: 1ere Place | 1 items configures"), chest);
        String out = playOut();
        String champion = find("\\[to Admin\\] 1er: (\\w+)", out);
        assertTrue(out.contains("=== Grand Final ===") && out.contains("Score: 1 - 0") && out.contains("(2 - 0)"), out);
        // Four entries, two eliminated: n - 2.
        assertEquals(2, Pattern.compile("\\[to Admin\\] \\[TOURNOI\\] \\w+ est elimine!").matcher(out).results().count());
        assertTrue(out.contains("[teleport " + champion + "] minecraft:overworld 80.0 64.0 80.0"));
        // The champion of four entries wins three matches unbeaten and receives 515,00.
        assertTrue(out.contains("[to " + champion + "] +515,00 Pokedollars (1er PLACE! + 3 victoires)"), out);
        assertTrue(out.contains("[teleport Ash] minecraft:overworld 5.0 64.0 5.0"));
        assertTrue(run("inventory " + champion).contains("5 minecraft:diamond"));
        assertTrue(run("inventory Ash").contains("3 minecraft:apple"));
        assertTrue(run("Ash: /tournament").contains("Aucun tournoi en cours"));
    }

    @Test
    void fiveEntriesPlayThroughTheirByesWithBestOfThreeWinnerRounds() throws Exception {
        create("11,11,35", "Ash", "Misty", "Brock", "Gary", "Dawn");
        String out = playOut();
        assertTrue(out.contains("[to Admin] 1er: ") && out.contains("[to Admin] 2eme: ") && out.contains("[to Admin] 3eme: "), out);
        assertTrue(find("\\[to Admin\\] \\[TOURNOI\\] \\w+ bat \\w+! \\((\\d - \\d)\\)", out).equals("2 - 0"));
        // Five entries, three eliminated; since the first-named player wins every game, each
        // best-of-three ends 2 - 0.
        assertEquals(3, Pattern.compile("\\[to Admin\\] \\[TOURNOI\\] \\w+ est elimine!").matcher(out).results().count());
    }

    @Test
    void aTwoVersusTwoTournamentPairsItsRegistrantsIntoTeams() throws Exception {
        create("15,35", "Ash", "Misty", "Brock", "Gary", "Dawn", "May", "Iris", "Serena");
        // Misty moves first so that her return to 2,64,2 after the tournament can be checked.
        String out = run("move Misty 2 64 2") + playOut();
        assertTrue(out.contains("4 participants - Mode: 2v2") && out.contains("[battle] started (multi, Bag Clause): "), out);
        assertTrue(out.contains("[teleport Misty] minecraft:overworld 2.0 64.0 2.0"), out);
        String first = find("\\[to Admin\\] 1er: (\\w+ & \\w+)", out);
        for (String player : first.split(" & ")) assertTrue(out.contains("[to " + player + "] +515,00 Pokedollars (1er PLACE!"), player);
        // The eight registrants form four teams in join order, two by two.
        assertTrue(first.equals("Ash & Misty") || first.equals("Brock & Gary") || first.equals("Dawn & May") || first.equals("Iris & Serena"));
    }

    @Test
    void theBracketViewerAndSpectatingAnArenaWithItsBossBars() throws Exception {
        create("11,35", "Ash", "Misty", "Brock", "Gary", "Dawn");
        assertTrue(run("Admin: /tournament bracket").contains("Le bracket n'a pas encore ete genere."));
        run("Admin: /tournament admin start", "tick 6150");
        String bracket = run("Admin: /tournament bracket");
        // With five entries the generated bracket fills winner rounds up to W3, loser rounds up to
        // L3 and the grand final.
        assertTrue(bracket.contains("slot 12: W1-M4") && bracket.contains("slot 18: W3-M1") && bracket.contains("slot 31: L1-M1")
            && bracket.contains("slot 35: L3-M1") && bracket.contains("slot 40: GRAND FINAL"), bracket);
        String players = run("Ash: /tournament spectate", "Misty: /tournament spectate", "Brock: /tournament spectate", "Gary: /tournament spectate", "Dawn: /tournament spectate");
        // A registered player cannot spectate.
        assertFalse(players.contains("] spectator"), players);
        String spectate = run("close Admin", "Admin: /tournament spectate 1");
        // Spectating arena 1 sets spectator mode and teleports Admin to 105,74,100, between the
        // arena's spots at x 100 and 110 and 10 blocks higher, with a boss bar.
        assertTrue(spectate.contains("[gamemode Admin] spectator") && spectate.contains("[teleport Admin] minecraft:overworld 105.0 74.0 100.0")
            && spectate.contains("[bossbar Admin] "), spectate);
        assertTrue(run("Admin: /tournament spectate 2").contains("[teleport Admin] minecraft:overworld 205.0 74.0 100.0"));
        String stopped = run("Admin: /tournament unspectate");
        assertTrue(stopped.contains("[gamemode Admin] survival") && stopped.contains("Mode spectateur desactive."), stopped);
        // Leaving while spectating returns the player to survival.
        assertTrue(run("Admin: /tournament spectate 1", "leave Admin").contains("[gamemode Admin] survival"));
    }

    @Test
    void aDisconnectWithinTheWindowResumesTheMatchAndALeaveHandsItToTheOpponent() throws Exception {
        create("11,35", "Ash", "Misty", "Brock", "Gary");
        Matcher battles = BATTLE.matcher(run("Admin: /tournament admin start", "tick 6200"));
        assertTrue(battles.find());
        String a = battles.group(1), b = battles.group(2);
        assertTrue(battles.find());
        String c = battles.group(1), d = battles.group(2);
        // The opponent is told about the 120-second window to reconnect.
        assertTrue(run("leave " + a).contains("[to " + b + "] " + a + " deconnecte! 120s pour se reconnecter..."));
        // At 20 ticks a second, 2000 ticks are 100 seconds, still inside the window, so the rejoin
        // resumes the match and teleports the player back.
        String back = run("tick 2000", "join " + a);
        assertTrue(back.contains("[to " + b + "] " + a + " reconnecte!") && back.contains("[teleport " + a + "]"), back);
        String again = run("wait 0.1", "leave " + a, "tick 1000", "join " + a);
        // A second disconnect and rejoin inside the window again brings no disqualification.
        assertTrue(!again.contains("disqualifie") && again.contains("[to " + b + "] " + a + " reconnecte!"), again);
        assertTrue(run("win " + a).contains(a + " bat " + b + "! (1 - 0)"));
        String leave = run(c + ": /tournament leave");
        // A voluntary leave during a match disqualifies the player, ends the battle and hands the
        // win to the opponent.
        assertTrue(leave.contains(c + " disqualifie: Abandon volontaire") && leave.contains("[battle] ended") && leave.contains(d + " bat " + c), leave);
        // The two first-round winners meet within 200 ticks.
        assertTrue(run("tick 200").contains("[battle] started (singles, Bag Clause): " + a + " vs " + d));
        String menu = run(c + ": /tournament");
        // Once disqualified, the player sees three entries left and can spectate.
        assertTrue(menu.contains("Statut: En cours (3 restants)") && menu.contains("slot 20: Spectater le Tournoi"), menu);
        String walkover = run("win " + a, "leave " + b, "tick 300");
        // A player who leaves between matches is disqualified as disconnected after the 300 ticks,
        // and the next battle is again between a and d.
        assertTrue(walkover.contains(b + " disqualifie: Deconnecte") && walkover.contains("[battle] started (singles, Bag Clause): " + a + " vs " + d), walkover);
    }
}
