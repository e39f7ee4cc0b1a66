/*
 * Plays the gym and league features on a fresh server per test: two players with a level-50 party
 * member each and 500000 guishop:default units, shown as 5 000,00 Pokedollars. run() feeds lines
 * and returns their joined output, contains() checks each expected fragment, and giveBadges()
 * hands out all five badges the league needs. The tests walk gym and league runs to their ends,
 * the menus, payments, a restart that keeps profiles, and inventories taken for a duel.
 */
package com.evtator.pokemonleague;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The gyms, the league, their HUDs, the receptionist, the menus, money, profiles and inventories, played at the console. */
class LeagueGymTest {
    private static final String[] BADGES = {"rock_badge", "cascade_badge", "thunder_badge", "rainbow_badge", "marsh_badge"};
    private Main.Handle server;

    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
        run("join Ash", "op Ash", "join Misty", "pokemon Ash pikachu level=50", "pokemon Misty squirtle level=50",
            "/guishop balance guishop:default add Ash 500000", "/guishop balance guishop:default add Misty 500000");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** Runs the lines; returns all they printed, French number spaces as plain spaces. */
    private String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.line(line)).append('\n');
        // French number formatting puts a narrow no-break space between thousands, e.g. 1 200,00;
        // replacing it lets the expected strings use a plain space.
        return out.toString().replace('\u202f', ' ');
    }

    private static void contains(String out, String... parts) {
        // The failing fragment and the whole output go into the message.
        for (String part : parts) assertTrue(out.contains(part), part + " not in:\n" + out);
    }

    private void giveBadges(String player) throws Exception {
        for (String badge : BADGES) run("/gym admin givebadge " + player + " " + badge);
    }

    @Test
    void aGymRunFromItsMenuChargesTheFeeAwardsTheBadgeAndPaysWhileTheHudsFollow() throws Exception {
        // Each sethud places its HUD at Ash's position, 0,64,0 for the league and 2,64,0 for the
        // rock gym.
        contains(run("move Ash 0 64 0", "Ash: /league admin sethud", "move Ash 2 64 0", "Ash: /gym admin sethud rock"),
            "[display 0.0 64.0 0.0] === LIGUE POKEMON ===", "[display 2.0 64.0 0.0] === ARENE ROCHE D'ARGENTA ===");
        // Slot 0 of /badges opens the rock gym and slot 15 starts the challenge; the first
        // trainer's battle begins after tick 40.
        String out = run("Ash: /badges", "click Ash 0", "click Ash 15", "tick 40");
        contains(out, "[screen Ash] Arene Roche d'Argenta", "slot 15: Defier l'Arene", "Vous entrez dans l'Arene Roche d'Argenta!",
            "Defi en cours: / Ash / (Dresseur 1/3)", "[battle] started (singles): Ash vs Randonneur Luc");
        // The fee is taken at the start: 5000.00 becomes 4000.00.
        contains(run("/guishop balance guishop:default get Ash"), "Ash has 4000.00");
        // Three trainer wins, each followed by a tick to reach the next battle.
        for (int trainer = 1; trainer <= 3; trainer++) contains(run("win Ash", "tick 100"), "Dresseur " + trainer + " vaincu!");
        out = run("win Ash", "tick 100", "Ash: /badges", "/guishop balance guishop:default get Ash");
        // The fourth win, over the champion, gives the badge and +1 200,00: 4000.00 + 1200.00 =
        // 5200.00.
        contains(out, "[ftbquests] task 6A3F456296C76F7B completed for Ash", "+1 200,00 Pokedollars (Victoire Arene 1)",
            "Vous avez obtenu le Badge Roche!", "slot 0: Badge Roche | OBTENU", "Ash has 5200.00", "Aucun - Arene libre");
        // The league HUD, within 5 blocks of the gym HUD, is removed with it and both come back
        contains(run("Ash: /gym admin cleandisplays 5"), "2 TextDisplay(s) supprime(s)", "HUD re-cree pour l'arene 'rock'",
            "[display 0.0 64.0 0.0] === LIGUE POKEMON ===");
        // A champion winner who leaves during the celebration leaves the gym to the next challenger
        run("Ash: /gym admin start rock", "tick 40", "win Ash", "tick 100", "win Ash", "tick 100", "win Ash", "tick 100", "win Ash", "leave Ash");
        // tick 140 is enough for Misty's first battle, which she then wins.
        contains(run("Misty: /badges", "click Misty 0", "click Misty 15", "tick 140", "win Misty"), "Dresseur 1 vaincu!");
    }

    @Test
    void aGymRunIsRefusedOrEndsOnALostBattleAQuitOrADisconnect() throws Exception {
        // The water gym requires the rock badge first.
        contains(run("Ash: /gym admin start water"), "Vous devez d'abord obtenir le Badge Roche!");
        // set 500 is 5,00 Pokedollars, below the fee.
        contains(run("/guishop balance guishop:default set Ash 500", "Ash: /gym admin start rock"), "Vous n'avez pas assez de Pokedollars!");
        run("/guishop balance guishop:default set Ash 500000", "op Misty", "/gym admin givebadge Misty rock_badge");
        // Misty, opped and given the rock badge, cannot start the rock gym while Ash holds it.
        contains(run("Ash: /gym admin start rock", "Misty: /gym admin start rock"), "est deja occupee par Ash!");
        // Losing to trainer 1 ends the run and reports the phase reached.
        contains(run("tick 40", "win Randonneur Luc"), "Defaite contre le Dresseur 1!", "Vous avez atteint la phase 1/4");
        // Gym B's menu opened during gym A's run starts nothing and quits nothing
        contains(run("pokemon Ash charmander level=50", "Misty: /gym admin start water", "Ash: /gym admin start rock", "Ash: /gym admin menu water", "click Ash 15",
            "Ash: /gym status"), "slot 15: Arene Occupee", "Arene Roche d'Argenta: Ash (Phase 1/4)");
        String out = run("Ash: /spawn", "Ash: /gym quit");
        // /spawn is refused during a gym run, while /gym quit ends it.
        contains(out, "Cette commande est desactivee pendant un defi d'arene!", "Vous avez abandonne le defi de l'arene.");
        // Misty's leaving ends her water run, so no gym is left in progress.
        contains(run("leave Misty", "Ash: /gym status"), "Aucune arene en cours.");
    }

    @Test
    void theLeagueRunsItsSevenStagesWithRewardsAndRecordsTheFinalVictory() throws Exception {
        // The league needs all five badges.
        contains(run("Ash: /league start"), "Vous devez obtenir les 5 badges d'arene", "Badges: 0/5");
        giveBadges("Ash");
        Path config = Path.of("config", "pokemonleague", "config.json");
        // The fee is edited in config.json's text and reloaded: 20000 shows as 200,00, as amounts
        // are counted in hundredths.
        Files.writeString(config, Files.readString(config).replace("\"entryFee\": 5000", "\"entryFee\": 20000"));
        run("Ash: /league admin reload", "Ash: /league admin sethud");
        String out = run("Ash: /ligue", "click Ash 15", "tick 40");
        // The cost is shown, charged on entry, and stage 1's battle begins.
        contains(out, "Cout: 200,00 Pokedollars", "-200,00 Pokedollars (Entree Ligue)", "[battle] started (singles): Ash vs Pyroclaste");
        // A stage 1 win pays 10,00 and moves to the next of seven stages.
        contains(run("win Ash", "tick 100"), "+10,00 Pokedollars (Victoire Etape 1)", "Ash (Etage 2/7)", "ETAGE 2");
        // Stages 2 to 6 are won; each win announces the next stage.
        for (int stage = 2; stage <= 6; stage++) contains(run("win Ash", "tick 100"), "ETAGE " + (stage + 1));
        // The champion leaves during the celebration: the next challenger's run is kept
        giveBadges("Misty");
        out = run("win Ash", "leave Ash", "Misty: /league start", "tick 140", "win Misty", "join Ash", "Ash: /menu");
        // Stage 7 pays 200,00; Ash's profile after rejoining shows one attempt, one win, best
        // stage 7 of 7, and the raised fee of 200,00 spent.
        contains(out, "+200,00 Pokedollars (Victoire Etape 7)", "CHAMPION DE LA LIGUE!", "[ftbquests] task",
            "[to Misty] +10,00 Pokedollars (Victoire Etape 1)",
            "Tentatives: 1 / Echecs: 0 / Victoires: 1 / Meilleur etage: 7/7", "Total depense: 200,00 Pokedollars");
    }

    @Test
    void aLeagueRunEndsOnDefeatQuitOrDisconnectWhileOtherBattlesKeepTheirResults() throws Exception {
        giveBadges("Ash");
        // League lobby at 10,64,10, where a defeat or disconnect puts the challenger.
        run("move Ash 10 64 10", "Ash: /league admin setlobby", "Ash: /league admin sethud");
        // 1000 is 10,00, short of the default fee.
        contains(run("/guishop balance guishop:default set Ash 1000", "Ash: /league start"), "Fonds insuffisants !");
        run("/guishop balance guishop:default set Ash 500000");
        // Misty follows Ash's run as spectator; status shows stage 1 of 7.
        contains(run("Ash: /league start", "tick 40", "Misty: /league spectate", "Misty: /league status"),
            "You are now spectating Ash.", "Etage actuel: 1/7");
        // Misty's gym battle, won during Ash's league run, goes to her gym
        contains(run("Misty: /badges", "click Misty 0", "click Misty 15", "tick 40", "win Misty"), "Dresseur 1 vaincu!");
        // The defeat sends Ash to the lobby, ends Misty's spectating and frees the league.
        contains(run("win Pyroclaste"), "Vous avez ete vaincu a l'Etage 1.", "[teleport Ash] minecraft:overworld 10.0 64.0 10.0",
            "You are no longer spectating.", "Aucun - Ligue libre");
        // Ash is given another party member before the second run, which he ends by quitting.
        contains(run("pokemon Ash charmander level=50", "Ash: /league start", "tick 40", "Ash: /league quit"), "Vous avez quitte la Ligue.");
        // The third run ends by leaving; on rejoin Ash is put in the lobby.
        contains(run("Ash: /league start", "tick 40", "leave Ash", "join Ash"),
            "Vous avez ete teleporte au lobby de la Ligue apres votre deconnexion.");
        // Three runs give 3 attempts but 2 failures, so one of defeat, quit and disconnect is not
        // counted as a failure.
        contains(run("Ash: /menu"), "Tentatives: 3 / Echecs: 2 / Victoires: 0 / Meilleur etage: 1/7");
    }

    @Test
    void theReceptionistOpensTheLeagueMenuAndTheMenuButtonsDoWhatTheyShow() throws Exception {
        // Interacting with the Receptionist shows the league text with a clickable start.
        contains(run("interact Ash Receptionist"), "LIGUE POKEMON", "[ENTRER LA LIGUE] {/league start}");
        // Menu slot 1 opens the badges screen; slot 22 there returns to the main menu, and slot 13
        // answers with the hunt line.
        contains(run("Ash: /menu", "click Ash 1"), "[screen Ash] Mes Badges");
        contains(run("click Ash 22"), "[screen Ash] Menu Principal");
        contains(run("click Ash 13"), "Hunt: easy");
        // The water gym screen marks slot 15 as needing a badge; slot 22 then closes it.
        contains(run("Ash: /menu badges", "click Ash 1"), "[screen Ash] Arene Eau d'Azuria", "slot 15: Badge Requis");
        contains(run("click Ash 22"), "[screen Ash] closed");
    }

    @Test
    void moneyMovesByPayAndProfilesAndStatsSurviveARestart() throws Exception {
        // Misty holds 5 000,00, so a 6000 payment is refused.
        contains(run("Misty: /pay Ash 6000"), "Solde insuffisant ! Vous avez 5 000,00 Pokedollars.");
        // Paying 1000 takes Ash from 5 000,00 to 6 000,00.
        contains(run("Misty: /pay Ash 1000", "Ash: /bal"), "Vous avez recu 1 000,00 Pokedollars de Misty !", "Solde : 6 000,00 Pokedollars");
        giveBadges("Ash");
        // A league run lost at stage 1 is recorded before the restart.
        run("Ash: /league start", "tick 40", "win Pyroclaste");
        server.stop();
        // start(false) reopens on the saved files; only Ash rejoins.
        server = Main.start(false);
        // The restarted economy names guishop:credit first; money stays on guishop:default
        contains(run("join Ash", "/guishop balance guishop:credit add Ash 100000", "/guishop balance guishop:default add Ash 50000",
            "Ash: /menu", "Ash: /bal"), "Mes Badges (5/5)", "Tentatives: 1 / Echecs: 1", "Solde : 500,00 Pokedollars");
    }

    @Test
    void aDuelTakesTheInventoriesAndGivesThemBackAtItsEnd() throws Exception {
        // Ash gets five diamonds, then opens a 1v1 BO1 against Misty up to the arena screen.
        run("/give Ash diamond 5", "Ash: /duel", "click Ash 11", "click Ash 10", "click Ash 11");
        // Group 1 keeps the quotes, so it is passed to accept as is.
        Matcher id = Pattern.compile("/duel accept (\"[0-9a-f-]+\")").matcher(run("click Ash 2"));
        assertTrue(id.find());
        // Once the duel starts, Ash's inventory is empty.
        contains(run("Misty: /duel accept " + id.group(1), "tick 120", "inventory Ash"), "[inventory Ash] empty");
        String out = run("win Ash", "tick 120", "inventory Ash");
        // After the end and the return, the five diamonds are back in slot 0.
        contains(out, "=== FIN DU DUEL ===", "[inventory Ash] slot 0: 5 minecraft:diamond");
        assertFalse(out.contains("[inventory Ash] empty"));
    }
}
