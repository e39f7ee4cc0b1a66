/*
 * Tests the /pokedexreward command through console lines sent to a server started by Main.start,
 * with the player Ash joined before each test. Catching the 21 listed species reaches the first
 * reward, and the tests check what check and claim print, the PokeDollar balance read through
 * /guishop, and the JSON claim record on disk. Some tests pass true to Main.start and others pass
 * false to keep the saved world. Each test stops its server afterwards.
 */
package fr.zalmevio.pokedexrewards;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /pokedexreward jobs, typed at the stand-in server's console. */
class PokedexRewardsTest {
    /**
     * There are 21 names, and 21 is the count that check reports as 2.0% and a +2000 pending
     * reward.
     */
    private static final String[] SPECIES = {"bulbasaur", "ivysaur", "venusaur", "charmander", "charmeleon", "charizard",
        "squirtle", "wartortle", "blastoise", "caterpie", "pidgey", "rattata", "pikachu", "raichu", "zubat", "abra",
        "machop", "geodude", "gastly", "gengar", "onix"};

    private Main.Handle server;

    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
        // Every later line names Ash, so the player must join before anything else is sent.
        server.line("join Ash");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** 21 species caught: 2.0% of the National Pokédex, the first milestone. */
    private void catchTwentyOne() throws Exception {
        for (String species : SPECIES) server.line("pokemon Ash " + species);
    }

    private String balance() throws Exception {
        return server.line("/guishop balance guishop:credit get Ash");
    }

    @Test
    void checkTellsCountsAndPendingReward() throws Exception {
        catchTwentyOne();
        String out = server.line("/pokedexreward check Ash");
        assertTrue(out.contains("[to Ash] Tu as capture 21 Pokemon et vu 21!"), out);
        assertTrue(out.contains("Completion: 2.0% du Pokedex National!"), out);
        assertTrue(out.contains("Recompenses en attente: +2000 PokeDollars!"), out);
    }

    @Test
    void claimPaysOnceThroughTheEconomyAndRecordsIt() throws Exception {
        catchTwentyOne();
        String out = server.line("/pokedexreward claim Ash");
        assertTrue(out.contains("Recompense: +2000 PokeDollars!"), out);
        // Only this claim has paid, so the balance equals the reward of 2000.
        assertTrue(balance().contains("Ash has 2000.00 in guishop:credit"));
        String record = Files.readString(Path.of("world", "pokedex_rewards_claimed.json"));
        // The claim file lists 2 in Ash's array of claimed milestones, matching the 2.0% milestone
        // paid.
        assertTrue(record.contains("[\n    2\n  ]"), record);

        out = server.line("/pokedexreward claim Ash");
        assertTrue(out.contains("Tu n'as pas de nouvelles recompenses pour le moment."), out);
        // The second claim pays nothing, so the balance stays at 2000.00 rather than 4000.00.
        assertTrue(balance().contains("Ash has 2000.00"));
    }

    @Test
    void resetLetsTheNextClaimPayAgain() throws Exception {
        catchTwentyOne();
        server.line("/pokedexreward claim Ash");
        String out = server.line("/pokedexreward reset Ash");
        assertTrue(out.contains("Recompenses Pokedex reinitialisees pour Ash"), out);
        server.line("/pokedexreward claim Ash");
        // Reset clears the record, so the same milestone pays a second 2000, giving 2000 + 2000 =
        // 4000.00.
        assertTrue(balance().contains("Ash has 4000.00"));
    }

    @Test
    void recordLastsAcrossARestart() throws Exception {
        catchTwentyOne();
        server.line("/pokedexreward claim Ash");
        server.stop();
        // Passing false keeps the world folder and the claim file written before the stop.
        server = Main.start(false);
        server.line("join Ash");
        // The species are caught again after the restart, so the milestone is reached again and
        // only the saved record can block the payout.
        catchTwentyOne();
        String out = server.line("/pokedexreward claim Ash");
        assertTrue(out.contains("Tu n'as pas de nouvelles recompenses"), out);
        // The balance reads 0.00 after the restart, so a second payment would show as 2000.00.
        assertTrue(balance().contains("Ash has 0.00"));
    }

    @Test
    void playersBelowLevelTwoCannotRunIt() throws Exception {
        catchTwentyOne();
        // The "Ash:" prefix runs the command as the player and not as the console, and an un-opped
        // Ash gets the unknown-command reply.
        String out = server.line("Ash: /pokedexreward claim Ash");
        assertEquals("[to Ash] Unknown or incomplete command: pokedexreward claim Ash", out);
        server.line("op Ash");
        assertTrue(server.line("Ash: /pokedexreward claim Ash").contains("Recompense: +2000 PokeDollars!"));
    }
}
