/*
 * Starts a fresh server before each test and joins the player Ash. The test then checks two
 * things: that startup wrote the default JSON configs and the other files under
 * config/pokemonleague, and that each command and alias answers with its expected screen title or
 * chat line. Each command is sent as "Ash: /cmd", and the text the handle returns is searched for
 * a fragment. A "close Ash" follows each command, so the next one starts with no screen open.
 */
package com.evtator.pokemonleague;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's start in the stand-in server: its configs, its command trees and its command blocker. */
class PokemonLeagueStartTest {
    /**
     * Handle of the server started for the current test; it stays null if the start throws, which
     * is why stop checks it.
     */
    private Main.Handle server;

    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
        server.line("join Ash");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /**
     * Reads from config/pokemonleague relative to the working directory, so the tests must run
     * from the same directory the server writes its configs into.
     */
    private static String config(String name) throws Exception {
        return Files.readString(Path.of("config", "pokemonleague", name));
    }

    @Test
    void startWritesTheDefaultConfigsAndEveryCommandTreeAnswers() throws Exception {
        // The checks match the exact JSON text with one space after each colon, so a different
        // serializer layout would fail them even with the same values.
        assertTrue(config("config.json").contains("\"entryFee\": 5000"));
        assertTrue(config("config.json").contains("\"championName\": \"Pyroclaste\""));
        assertTrue(config("gym_config.json").contains("\"gymId\": \"fire\""));
        assertTrue(config("gym_config.json").contains("\"championName\": \"Pierrette\""));
        assertTrue(config("duel_config.json").contains("\"invitationTimeoutSeconds\": 120"));
        for (String name : new String[]{"ranked_config.json", "tournament_config.json", "economy_rewards.json", "README.txt"}) {
            assertTrue(Files.exists(Path.of("config", "pokemonleague", name)), name);
        }

        // Each pair is a command and a fragment of its answer; aliases such as /league and /ligue,
        // /tournament and /tournois, /balance and /bal expect the same fragment, and "/pay Ash 5"
        // checks that paying oneself is refused.
        String[][] answers = {
            {"/league", "[screen Ash] Ligue Pokemon"}, {"/ligue", "[screen Ash] Ligue Pokemon"},
            {"/ligue status", "Statut: LIBRE"}, {"/menu", "[screen Ash] Menu Principal"},
            {"/badges", "[screen Ash] Mes Badges"}, {"/gym status", "Aucune arene en cours."},
            {"/arene status", "Aucune arene en cours."}, {"/duel stats", "=== Vos Stats de Duel ==="},
            {"/combat", "[screen Ash] Combat"}, {"/tournament", "[screen Ash] Tournoi"},
            {"/tournois", "[screen Ash] Tournoi"}, {"/pay Ash 5", "Vous ne pouvez pas vous payer vous-meme"},
            {"/balance", "Solde : 0,00 Pokedollars"}, {"/bal", "Solde : 0,00 Pokedollars"},
            {"/played", "Temps de jeu : 0min"},
        };
        for (String[] answer : answers) {
            String out = server.line("Ash: " + answer[0]);
            assertTrue(out.contains(answer[1]), answer[0] + " gave: " + out);
            server.line("close Ash");
        }
    }
}
