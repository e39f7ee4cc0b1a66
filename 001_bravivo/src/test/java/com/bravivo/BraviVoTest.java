/*
 * Drives a running server through Main.start and line(), typing console commands, player commands
 * and event lines, and compares what each line printed. start() builds the shared setup: players
 * with one party member each, an op who creates arena Main and places all six spawns at known x
 * values, then each player moved to a spot of their own. invite() walks the duel menu by slot
 * clicks and pulls the invitation id out of the clickable text, and round() plays one battle. The
 * tests chain these to check arenas, invitations, rounds, cancels and saving.
 */
package com.bravivo;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /arena and /duel jobs, typed at the stand-in server's console; Ash is the op. */
class BraviVoTest {
    private Main.Handle server;

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    /** The players join with a Pokémon each, at their own spot; Ash sets up the arena Main for 1v1 and 2v2. */
    private void start(String... players) throws Exception {
        server = Main.start(true);
        for (int i = 0; i < players.length; i++) {
            server.line("join " + players[i]);
            server.line("pokemon " + players[i] + " pikachu");
        }
        // Only Ash is made op; the arena commands below run as him, and Misty, never opped, gets
        // the unknown-command reply in the first test.
        server.line("op Ash");
        server.line("Ash: /arena create Main");
        String[] spawns = {"1v1 spawn1", "1v1 spawn2", "2v2 rocket1", "2v2 rocket2", "2v2 plasma1", "2v2 plasma2"};
        for (int i = 0; i < spawns.length; i++) {
            // Spawn i is set with Ash at x = 10 + i, so spawn1 = 10, spawn2 = 11, rocket1 = 12,
            // rocket2 = 13, plasma1 = 14, plasma2 = 15; the teleport checks below rely on these
            // values.
            server.line("move Ash " + (10 + i) + " 64 0");
            server.line("Ash: /arena setspawn Main " + spawns[i]);
        }
        // Player i ends at (i, 70, i), e.g. Misty at 1, 70, 1: the spot a finished or cancelled
        // duel sends them back to.
        for (int i = 0; i < players.length; i++) server.line("move " + players[i] + " " + i + " 70 " + i);
    }

    /** Clicks through the duel menu (type slot, then heads, best-of slot, the first arena); returns the invitation id. */
    private String invite(String who, int typeSlot, int bestOfSlot, int... heads) throws Exception {
        // typeSlot 11 picks 1v1 and 15 picks 2v2; bestOfSlot 11 gives one round and 13 best of
        // three, as the tests below show; the last click, slot 0, takes the first arena.
        server.line(who + ": /duel");
        server.line("click " + who + " " + typeSlot);
        // Each head click selects a player by slot; in a 2v2 the first click is the partner, then
        // the opponents, and the list shifts once the partner is taken.
        for (int head : heads) server.line("click " + who + " " + head);
        server.line("click " + who + " " + bestOfSlot);
        String out = server.line("click " + who + " 0");
        // The invitation prints its clickable command inside braces; the id is the run of word
        // characters after accept.
        Matcher id = Pattern.compile("\\{/duel accept (\\w+)}").matcher(out);
        // out is the failure message, so a missing id shows what the click printed instead.
        assertTrue(id.find(), out);
        return id.group(1);
    }

    /** Misty accepts Ash's 1v1 invitation; returns what the start printed. */
    private String duel1v1(int bestOfSlot) throws Exception {
        // Head 0 is Misty, the first player other than Ash, so the accept comes from her and its
        // output holds the teleports and the first challenge.
        return server.line("Misty: /duel accept " + invite("Ash", 11, bestOfSlot, 0));
    }

    /** The challenged player sends the challenge back and the battle starts, then `win` ends it. */
    private String round(String challenged, String challenger, String winner) throws Exception {
        // The duel only sends a challenge; the round begins when the challenged player answers
        // with /pokemonchallenge, and the assertion checks a battle began before win ends it.
        assertTrue(server.line(challenged + ": /pokemonchallenge " + challenger).contains("[battle] started"));
        return server.line("win " + winner);
    }

    @Test
    void arenaCommandsAndTheirRefusals() throws Exception {
        start("Ash", "Misty");
        // Arena names are compared without case: the console's create main is refused because Main
        // exists, and info main below finds Main.
        assertEquals("[Server] An arena named main already exists.", server.line("/arena create main"));
        assertEquals("[to Ash] Invalid mode. Use: 1v1 or 2v2", server.line("Ash: /arena setspawn Main 3v3 spawn1"));
        // Spawn ids belong to a mode: rocket1 exists only in 2v2, spawn1 only in 1v1.
        assertEquals("[to Ash] Invalid 1v1 spawn ID. Use: spawn1 or spawn2", server.line("Ash: /arena setspawn Main 1v1 rocket1"));
        assertEquals("[to Ash] Invalid 2v2 spawn ID. Use: rocket1, rocket2, plasma1, or plasma2",
            server.line("Ash: /arena setspawn Main 2v2 spawn1"));
        assertEquals("[to Ash] Arena Nope not found.", server.line("Ash: /arena setspawn Nope 1v1 spawn1"));
        // OK means every spawn of that mode is set; an arena without them shows a count instead,
        // as Spare's 0/2 and 0/4 below.
        assertEquals("[Server] === Arenas ===\n[Server]   - Main [1v1: OK] [2v2: OK]", server.line("/arena list"));
        String info = server.line("/arena info main");
        // spawn2 at 11.0 and plasma2 at 15.0 follow from x = 10 + i in start().
        assertTrue(info.contains("Status: AVAILABLE") && info.contains("spawn2: 11.0, 64.0, 0.0")
            && info.contains("plasma2: 15.0, 64.0, 0.0"), info);
        assertTrue(server.line("Misty: /arena list").contains("Unknown or incomplete command"));
        assertEquals("[Server] Arena Main deleted.", server.line("/arena delete Main"));
        assertEquals("[Server] Arena Main not found.", server.line("/arena info Main"));
        assertTrue(server.line("/arena list").contains("No arenas created yet."));
    }

    @Test
    void arenasAreSavedAndLoadedAtTheNextStart() throws Exception {
        start("Ash");
        server.line("/arena create Spare");
        server.stop();
        assertTrue(Files.readString(Path.of("config/bravivo/arenas.json")).contains("\"name\": \"Spare\""));
        // start(false) brings the server back on the files the last run left, so Main and Spare
        // reappear from arenas.json.
        server = Main.start(false);
        // Spare was never given spawns, so it shows 0/2 and 0/4 where Main shows OK.
        assertEquals("[Server] === Arenas ===\n[Server]   - Main [1v1: OK] [2v2: OK]\n[Server]   - Spare [1v1: 0/2] [2v2: 0/4]",
            server.line("/arena list"));
        assertTrue(server.line("/arena info Main").contains("rocket1: 12.0, 64.0, 0.0"));
        // An empty or cut-off file is logged, and the server starts with no arenas
        for (String content : new String[]{"", "{\"arenas\": [{\"name\": \"Main\", "}) {
            server.stop();
            Files.writeString(Path.of("config/bravivo/arenas.json"), content);
            server = Main.start(false);
            // The preemptive 10-second limit fails the test if loading a bad file leaves the
            // server stuck instead of answering.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> server.line("/arena list")).contains("No arenas created yet."));
        }
    }

    @Test
    void theMenuSendsAClickableInvitation() throws Exception {
        start("Ash", "Misty", "Brock", "Gary");
        server.line("Ash: /duel");
        server.line("click Ash 15");
        // Slot 15 is 2v2; the first slot-0 click takes Misty as partner, so the next screen is the
        // opponent list.
        server.line("click Ash 0");
        // Clicking slot 0 again selects Brock; the screen marks him selected and counts 1 of the 2
        // opponents.
        String opponents = server.line("click Ash 0");
        assertTrue(opponents.contains("slot 0: Brock | SELECTED / Click to deselect") && opponents.contains("Selected: 1/2"), opponents);
        // Slot 1 now holds Gary; slot 11 after it is the one-round choice.
        server.line("click Ash 1");
        server.line("click Ash 11");
        String out = server.line("click Ash 0");
        // Every invited player gets the teams and a clickable accept; the sender only gets a
        // waiting notice.
        assertTrue(out.contains("[to Gary] [BraviVo] Duel 2v2: Ash & Misty vs Brock & Gary\n[Accepter] {/duel accept "), out);
        assertTrue(out.contains("[to Misty] [BraviVo]") && out.contains("[to Brock] [BraviVo]"), out);
        assertTrue(out.contains("[to Ash] Duel invitation sent! Waiting for players..."), out);
    }

    @Test
    void acceptAndDenyWithTheirRefusals() throws Exception {
        start("Ash", "Misty", "Brock");
        String id = invite("Ash", 11, 13, 0);
        assertEquals("[to Misty] Invitation not found or expired.", server.line("Misty: /duel accept nope"));
        assertEquals("[to Brock] This invitation is not for you.", server.line("Brock: /duel accept " + id));
        // The sender counts as accepted from the moment he sends, so his own accept is refused as
        // a repeat.
        assertEquals("[to Ash] You have already accepted this invitation.", server.line("Ash: /duel accept " + id));
        assertEquals("[to Brock] This invitation is not for you.", server.line("Brock: /duel deny " + id));
        // A deny is told to both the denier and the sender and removes the invitation: the next
        // deny finds nothing.
        assertEquals("[to Misty] Misty declined the duel.\n[to Ash] Misty declined the duel.", server.line("Misty: /duel deny " + id));
        assertEquals("[to Misty] Invitation not found.", server.line("Misty: /duel deny " + id));
        // After a deny, a fresh invitation between the same players works normally.
        assertTrue(server.line("Misty: /duel accept " + invite("Ash", 11, 13, 0)).contains("[to Misty] You accepted the duel invitation!"));
    }

    @Test
    void anExpiredInvitationIsRefusedAndSweptAtTheNextTick() throws Exception {
        start("Ash", "Misty", "Brock", "Gary");
        String id = invite("Ash", 11, 13, 0);
        // Brock's list holds Ash, Misty and Gary, so head 2 invites Gary.
        invite("Brock", 11, 13, 2);
        // Waits past the invitations' life; the test shows they have expired within 60.5 seconds.
        Thread.sleep(60_500);
        // An expired invitation is refused at accept even before any tick has run.
        assertEquals("[to Misty] This invitation has expired.", server.line("Misty: /duel accept " + id));
        // Only Brock's invitation is announced at the tick; the one Misty tried to accept is not
        // announced again.
        assertEquals("[to Gary] Duel invitation expired.\n[to Brock] Duel invitation expired.", server.line("tick 1"));
        assertTrue(server.line("Gary: /duel").contains("[screen Gary] Duel Menu"));
    }

    @Test
    void aBestOfThreeScoresEachRoundThenEndsTheMatch() throws Exception {
        start("Ash", "Misty", "Brock");
        // Slot 13 gives best of three; the accept sends Ash to spawn1 (x 10) and Misty to spawn2
        // (x 11) and sends Misty the challenge.
        String out = duel1v1(13);
        assertTrue(out.contains("[teleport Ash] minecraft:overworld 10.0 64.0 0.0") && out.contains("[teleport Misty] minecraft:overworld 11.0 64.0 0.0"), out);
        assertTrue(out.contains("[to Misty] Ash challenges you to a battle! [Battle] {/pokemonchallenge Ash}"), out);
        // A battle Brock starts with a duel player is not a duel round: the exact output of its
        // win below carries no round message.
        server.line("Brock: /pokemonchallenge Ash");
        assertEquals("[battle] won by Ash: Brock vs Ash", round("Ash", "Brock", "Ash"));
        // Ash stands for team Rocket and Misty for team Plasma, from their spawns; each round
        // result goes to both, and the next challenge follows at once.
        out = round("Misty", "Ash", "Ash");
        assertTrue(out.contains("[to Misty] Team Rocket wins round 1!\n[to Ash] Team Rocket wins round 1!"), out);
        assertTrue(out.contains("Starting round 2...") && out.contains("[to Misty] Ash challenges you"), out);
        assertTrue(round("Misty", "Ash", "Misty").contains("Team Plasma wins round 2!"));
        // At 1 - 1 the arena stays in use; the third round decides.
        assertTrue(server.line("/arena info Main").contains("Status: IN_USE"));
        out = round("Misty", "Ash", "Ash");
        // Two round wins out of three end it 2-1; both players go back to the spots start() gave
        // them and the arena is freed.
        assertTrue(out.contains("[to Ash] Team Rocket wins the match 2-1!"), out);
        assertTrue(out.contains("[teleport Ash] minecraft:overworld 0.0 70.0 0.0") && out.contains("[teleport Misty] minecraft:overworld 1.0 70.0 1.0"), out);
        assertTrue(server.line("/arena info Main").contains("Status: AVAILABLE"));
        assertTrue(server.line("Misty: /duel status").contains("You are not in any duel."));
    }

    @Test
    void aTwoVersusTwoChallengesTheFirstOfEachTeamAndEndsInOneRound() throws Exception {
        start("Ash", "Misty", "Brock", "Gary");
        // Slot 15 for 2v2, bestOf slot 11 for one round; heads 0, 0, 1 take Misty as partner, then
        // Brock and Gary.
        String id = invite("Ash", 15, 11, 0, 0, 1);
        server.line("Misty: /duel accept " + id);
        server.line("Brock: /duel accept " + id);
        String out = server.line("Gary: /duel accept " + id);
        // The last accept starts the duel: Misty goes to rocket2 (x 13) and Gary to plasma2 (x
        // 15).
        assertTrue(out.contains("[teleport Misty] minecraft:overworld 13.0") && out.contains("[teleport Gary] minecraft:overworld 15.0"), out);
        // Only the first player of each team battles: Ash challenges Brock.
        assertTrue(out.contains("[to Brock] Ash challenges you to a battle!"), out);
        out = round("Brock", "Ash", "Brock");
        // One round ends a best of one; Brock's win scores 1-0 for team Plasma and every player,
        // Gary too, returns to his start spot.
        assertTrue(out.contains("[to Misty] Team Plasma wins the match 1-0!") && out.contains("[teleport Gary] minecraft:overworld 3.0 70.0 3.0"), out);
        assertTrue(server.line("Gary: /duel").contains("[screen Gary] Duel Menu"));
    }

    @Test
    void statusAndCancelOfAnInvitationThenOfADuel() throws Exception {
        start("Ash", "Misty");
        invite("Ash", 11, 13, 0);
        String out = server.line("Misty: /duel status");
        // Status counts the sender as ready, so 1 of 2 before Misty accepts.
        assertTrue(out.contains("Format: Best of 3") && out.contains("Players ready: 1/2") && out.contains("Time remaining: 5"), out);
        // The sender's cancel removes the invitation, after which Misty is in no duel.
        assertEquals("[to Ash] Duel invitation cancelled.", server.line("Ash: /duel cancel"));
        assertEquals("[to Misty] You are not in any duel. Use /duel to start one!", server.line("Misty: /duel status"));
        duel1v1(13);
        round("Misty", "Ash", "Ash");
        out = server.line("Ash: /duel status");
        // After round 1, won by Ash: round 2 of 3, Rocket 1 - 0.
        assertTrue(out.contains("=== Active Duel ===") && out.contains("Round: 2/3") && out.contains("Score: Team Rocket 1 - 0 Team Plasma"), out);
        // Either player, not only the sender, can cancel a running duel; it returns both and frees
        // the arena.
        out = server.line("Misty: /duel cancel");
        assertTrue(out.contains("[teleport Ash] minecraft:overworld 0.0 70.0 0.0") && out.contains("[to Misty] Duel cancelled."), out);
        assertTrue(server.line("/arena info Main").contains("Status: AVAILABLE"));
        assertEquals("[to Ash] You don't have any active duel or invitation to cancel.", server.line("Ash: /duel cancel"));
    }

    @Test
    void serverStopCancelsARunningDuel() throws Exception {
        start("Ash", "Misty");
        duel1v1(11);
        // stop() returns what shutdown printed: the running duel is cancelled and its players
        // returned.
        String out = server.stop();
        server = null;
        assertTrue(out.contains("[teleport Misty] minecraft:overworld 1.0 70.0 1.0\n[to Misty] Duel cancelled. Returning to your original position."), out);
    }

    @Test
    void aRoundThatCannotStartEndsTheDuel() throws Exception {
        start("Ash", "Misty");
        duel1v1(13);
        server.line("Misty: /pokemonchallenge Ash");
        // Misty leaves once round 1 began; when Ash wins, round 2 cannot be challenged and the
        // duel is cancelled instead.
        server.line("leave Misty");
        assertTrue(server.line("win Ash").contains("[to Ash] Duel cancelled. Returning to your original position."));
        assertEquals("[to Ash] You are not in any duel. Use /duel to start one!", server.line("Ash: /duel status"));
        assertTrue(server.line("/arena info Main").contains("Status: AVAILABLE"));
    }
}
