/*
 * Plays random double-elimination brackets of every size from 2 to 64 entries to completion
 * without a server. Each loop picks a random ready match and a random winner, records the winner,
 * the loser and the COMPLETED state, then passes the match to advanceWinner. The fixed seed 9
 * makes every run repeat the same choices. The checks are that the bracket never stalls, that the
 * match count fits double elimination, that exactly n - 2 entries end eliminated, and that the
 * first placement is not eliminated.
 */
package com.evtator.pokemonleague.tournament;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The double-elimination bracket's rules: every size from two entries to the menus' 64 plays to a champion, byes included. */
class TournamentBracketTest {
    @Test
    void everyEntryCountPlaysToAChampionWithEachLoserOutAfterTwoLosses() {
        Random random = new Random(9);
        for (int n = 2; n <= 64; n++) {
            List<TournamentParticipant> entries = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                String id = UUID.randomUUID().toString();
                entries.add(new TournamentParticipant(id, List.of(id), List.of("P" + i), "P" + i, "minecraft:overworld",
                    0, 0, 0, 0, 0, 0, false, BracketType.WINNER, 0, null));
            }
            TournamentBracket bracket = new TournamentBracket(UUID.randomUUID(), n);
            bracket.generate(entries, new RoundFormats());
            int played = 0;
            while (!bracket.isTournamentComplete()) {
                List<TournamentMatch> ready = bracket.getReadyMatches();
                // An empty ready list before completion means the bracket is stuck, so the test
                // fails naming the size and the matches played.
                assertFalse(ready.isEmpty(), n + " entries stall after " + played + " matches");
                TournamentMatch match = ready.get(random.nextInt(ready.size()));
                boolean first = random.nextBoolean();
                match.setWinner(first ? match.getParticipant1() : match.getParticipant2());
                match.setLoser(first ? match.getParticipant2() : match.getParticipant1());
                match.setState(MatchState.COMPLETED);
                bracket.advanceWinner(match);
                played++;
            }
            // Two losses for every entry but the two finalists: 2(n - 2) + 1 matches, the grand final and maybe its reset
            assertTrue(played == 2 * n - 2 || played == 2 * n - 1, n + " entries played " + played);
            assertEquals(n - 2, entries.stream().filter(TournamentParticipant::isEliminated).count(), n + " entries");
            assertFalse(bracket.getPlacements().getFirst().isEliminated());
        }
    }
}
