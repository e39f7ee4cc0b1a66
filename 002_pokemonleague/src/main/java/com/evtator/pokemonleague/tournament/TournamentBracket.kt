package com.evtator.pokemonleague.tournament

import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.duel.BestOf
import java.util.UUID

/**
 * Double elimination bracket structure with winner bracket, loser bracket, and grand final.
 */
class TournamentBracket(
    val tournamentId: UUID,
    val participantCount: Int
) {
    // Winner bracket rounds (multiple rounds for double elimination)
    val winnerBracket: MutableList<BracketRound> = mutableListOf()

    // Loser bracket rounds
    val loserBracket: MutableList<BracketRound> = mutableListOf()

    // Grand Final (championship match)
    var grandFinal: TournamentMatch? = null

    // Grand Final Reset (only played if loser bracket winner wins first grand final)
    var grandFinalReset: TournamentMatch? = null

    // Track bracket champions
    var winnerBracketChampion: TournamentParticipant? = null
    var loserBracketChampion: TournamentParticipant? = null

    // The actual bracket size (next power of 2 >= participantCount)
    val bracketSize: Int = nextPowerOfTwo(participantCount)

    // Number of byes needed in first round
    val byeCount: Int = bracketSize - participantCount

    /**
     * Generate the full double elimination bracket structure.
     *
     * Pattern: the loser bracket alternates between "feed-in" rounds (loser bracket
     * players vs players dropping from the winner bracket) and "reduction" rounds
     * (loser bracket players play each other).
     */
    fun generate(participants: List<TournamentParticipant>, formats: RoundFormats) {
        PokemonLeagueMod.LOGGER.info("Generating bracket for ${participants.size} participants (bracket size: $bracketSize)")

        // Shuffle participants and assign seeds in shuffled order (on the session's own entries,
        // so losses and eliminations reach the session)
        val shuffledParticipants = participants.shuffled().mapIndexed { index, p ->
            p.apply { seed = index + 1 }
        }

        // Generate seeded order for winner bracket first round
        val seedOrder = generateSeedOrder(bracketSize)

        // Create seeded participant positions (null = bye)
        val seeded: MutableList<TournamentParticipant?> = MutableList(bracketSize) { null }
        // The list index is the bracket position. Seed numbers above the participant count stay
        // null as byes. These are the highest seeds, and each sits opposite a low seed. When
        // participants.size equals participantCount there are fewer byes than bracketSize / 2, so
        // no first-round match is empty on both sides.
        seedOrder.forEachIndexed { index, seedNum ->
            if (seedNum <= shuffledParticipants.size) {
                seeded[index] = shuffledParticipants[seedNum - 1]
            }
        }

        // Generate winner bracket
        generateWinnerBracket(seeded, formats)

        // Generate loser bracket
        generateLoserBracket(formats)

        // Setup grand final (winner bracket champion vs loser bracket champion placeholder)
        setupGrandFinal(formats)

        // Process any byes in first round
        processInitialByes()

        PokemonLeagueMod.LOGGER.info("Bracket generated: ${winnerBracket.size} winner rounds, ${loserBracket.size} loser rounds")
    }

    /**
     * Generates the seeding order so top seeds don't meet until later rounds
     */
    private fun generateSeedOrder(size: Int): List<Int> {
        // A size of 1 occurs when participantCount is 0 or 1. The winner bracket then has no
        // rounds, and every later step returns early.
        if (size == 1) return listOf(1)
        if (size == 2) return listOf(1, 2)

        var currentSize = 2
        var order = listOf(1, 2).toMutableList()
        while (currentSize < size) {
            val nextSize = currentSize * 2
            val newOrder = mutableListOf<Int>()
            for (seed in order) {
                newOrder.add(seed)
                // Each pass doubles the order, and every seed s is paired with nextSize + 1 - s.
                // For example, [1,2] becomes [1,4,2,3], then [1,8,4,5,2,7,3,6]. Each first-round
                // pair sums to size + 1.
                newOrder.add(nextSize + 1 - seed)
            }
            order = newOrder
            currentSize = nextSize
        }

        return order
    }

    private fun generateWinnerBracket(seeded: List<TournamentParticipant?>, formats: RoundFormats) {
        var currentParticipants = seeded
        var roundNumber = 1

        // Each round halves the slot list, so bracketSize 8 yields rounds of 4, 2 and 1 matches.
        // Round n is stored at winnerBracket[n - 1].
        while (currentParticipants.size > 1) {
            val matches = mutableListOf<TournamentMatch>()
            val bestOf = formats.getWinnerFormat(roundNumber)

            var matchIndex = 0
            for (i in currentParticipants.indices step 2) {
                val p1 = currentParticipants.getOrNull(i)
                val p2 = currentParticipants.getOrNull(i + 1)

                matches.add(
                    TournamentMatch(
                        roundNumber = roundNumber,
                        bracketType = BracketType.WINNER,
                        matchIndex = matchIndex,
                        participant1 = p1,
                        participant2 = p2,
                        bestOf = bestOf
                    )
                )
                matchIndex++
            }

            winnerBracket.add(BracketRound(roundNumber, BracketType.WINNER, matches))

            // Create next round with winner placeholders
            currentParticipants = List(currentParticipants.size / 2) { null }
            roundNumber++
        }
    }

    /**
     * Generate loser bracket with proper double elimination structure.
     *
     * The loser bracket works as follows:
     * - LB Round 1: Winner bracket round 1 losers play each other
     * - For every winner round between the first and the last: a feed-in round sized
     *   to the players dropping from that winner round, then a reduction round that
     *   halves the remaining loser bracket players
     * - Final round: a single match decides the loser bracket champion
     */
    private fun generateLoserBracket(formats: RoundFormats) {
        if (winnerBracket.isEmpty()) return

        val winnerRounds = winnerBracket.size
        var loserRoundNum = 1

        // Track how many players are waiting in the loser bracket
        // Initially, all losers from winner bracket round 1 drop here
        var loserBracketPlayerCount = bracketSize / 2

        // Worked example: bracketSize 8 has 3 winner rounds, so the loser rounds have 2, 2, 1 and
        // 1 matches (round 1, feed-in, reduction, final). bracketSize 4 gives loser rounds of 1
        // and 1. bracketSize 2 adds no loser round at all, so loserBracket stays empty.
        for (winnerRound in 1..winnerRounds) {
            if (winnerRound == 1) {
                // First loser round: losers from winner round 1 play each other
                val matchesInRound = loserBracketPlayerCount / 2
                val loserMatches = mutableListOf<TournamentMatch>()
                val bestOf = formats.getLoserFormat(loserRoundNum)

                for (i in 0 until matchesInRound) {
                    loserMatches.add(
                        TournamentMatch(
                            roundNumber = loserRoundNum,
                            bracketType = BracketType.LOSER,
                            matchIndex = i,
                            bestOf = bestOf
                        )
                    )
                }

                // With bracketSize 2, matchesInRound is 0 and the count stays 1. No loser final
                // follows, because winnerRounds is 1.
                if (loserMatches.isNotEmpty()) {
                    loserBracket.add(BracketRound(loserRoundNum, BracketType.LOSER, loserMatches))
                    loserRoundNum++
                    loserBracketPlayerCount = matchesInRound // This many players continue
                }
            }

            // Winner rounds between the first and the last feed their losers into the loser bracket
            if (winnerRound > 1 && winnerRound < winnerRounds) {
                // Feed-in round: one match per loser bracket player, limited by the
                // number of players dropping from this winner round
                val dropperCount = winnerBracket[winnerRound - 1].matches.size
                // A feed-in round never has more matches than there are players waiting in the
                // loser bracket, or more than this winner round can drop.
                val feedInCount = minOf(loserBracketPlayerCount, dropperCount)
                if (feedInCount > 0) {
                    val feedInMatches = mutableListOf<TournamentMatch>()
                    val bestOf = formats.getLoserFormat(loserRoundNum)
                    for (i in 0 until feedInCount) {
                        feedInMatches.add(
                            TournamentMatch(
                                roundNumber = loserRoundNum,
                                bracketType = BracketType.LOSER,
                                matchIndex = i,
                                bestOf = bestOf
                            )
                        )
                    }
                    loserBracket.add(BracketRound(loserRoundNum, BracketType.LOSER, feedInMatches))
                    loserRoundNum++
                    loserBracketPlayerCount = feedInCount
                }

                // LB reduction round: remaining loser bracket players play each other to halve.
                if (loserBracketPlayerCount > 1) {
                    val matchesInRound = loserBracketPlayerCount / 2
                    val reductionMatches = mutableListOf<TournamentMatch>()
                    val bestOf = formats.getLoserFormat(loserRoundNum)
                    for (i in 0 until matchesInRound) {
                        reductionMatches.add(
                            TournamentMatch(
                                roundNumber = loserRoundNum,
                                bracketType = BracketType.LOSER,
                                matchIndex = i,
                                bestOf = bestOf
                            )
                        )
                    }
                    if (reductionMatches.isNotEmpty()) {
                        loserBracket.add(BracketRound(loserRoundNum, BracketType.LOSER, reductionMatches))
                        loserRoundNum++
                        loserBracketPlayerCount = matchesInRound
                    }
                }
            }
        }

        // Final loser bracket match to determine the LB champion for Grand Final
        if (loserBracketPlayerCount >= 1 && winnerRounds > 1) {
            val bestOf = formats.getLoserFormat(loserRoundNum)
            // This is added after every loop round, so it is always the last loser round.
            // dropToLoserBracket caps its target here, its winner becomes participant2 of the
            // grand final, and getPlacements reads its loser as third place.
            val lbFinal = TournamentMatch(
                roundNumber = loserRoundNum,
                bracketType = BracketType.LOSER,
                matchIndex = 0,
                bestOf = bestOf
            )
            loserBracket.add(BracketRound(loserRoundNum, BracketType.LOSER, mutableListOf(lbFinal)))
        }
    }

    /**
     * roundNumber 0 keeps the grand final out of the winner and loser round numbering. Its
     * participants are written by the advance methods.
     */
    private fun setupGrandFinal(formats: RoundFormats) {
        // Grand final will be populated when both brackets complete
        // participant1 = winner bracket champion, participant2 = loser bracket champion
        grandFinal = TournamentMatch(
            roundNumber = 0,
            bracketType = BracketType.GRAND_FINAL,
            matchIndex = 0,
            bestOf = formats.grandFinal
        )
    }

    /**
     * Process any byes in the first round
     */
    private fun processInitialByes() {
        // This needs the winner bracket already built, because the bye winner is written into a
        // round-2 placeholder. A bye has no loser, so nothing drops to the loser bracket.
        val firstRound = winnerBracket.firstOrNull() ?: return

        for (match in firstRound.matches) {
            if (match.isBye) {
                val advancingParticipant = match.participant1 ?: match.participant2
                if (advancingParticipant != null) {
                    match.winner = advancingParticipant
                    match.state = MatchState.COMPLETED
                    advanceWinnerInWinnerBracket(match, advancingParticipant)
                    PokemonLeagueMod.LOGGER.info("Bye: ${advancingParticipant.displayName} advances automatically")
                }
            }
        }
    }

    /**
     * Get all matches that are ready to be played (both participants present, not completed)
     */
    fun getReadyMatches(): List<TournamentMatch> {
        // Matches come in winner bracket, loser bracket, grand final, reset order, each in round
        // and match order.
        val ready = mutableListOf<TournamentMatch>()

        // Check winner bracket
        for (round in winnerBracket) {
            for (match in round.matches) {
                // Bye matches are excluded explicitly here. First-round byes are also already
                // COMPLETED by processInitialByes.
                if (match.isReady && !match.isBye && match.state == MatchState.PENDING) {
                    ready.add(match)
                }
            }
        }

        // Check loser bracket
        for (round in loserBracket) {
            for (match in round.matches) {
                if (match.isReady && match.state == MatchState.PENDING) {
                    ready.add(match)
                }
            }
        }

        // Check grand final
        grandFinal?.let {
            if (it.isReady && it.state == MatchState.PENDING) {
                ready.add(it)
            }
        }

        // Check grand final reset
        grandFinalReset?.let {
            if (it.isReady && it.state == MatchState.PENDING) {
                ready.add(it)
            }
        }

        return ready
    }

    /**
     * Advance winner after a match completes
     */
    fun advanceWinner(match: TournamentMatch) {
        // Nothing happens unless the match reports both a winner and a loser. Both must be set
        // before calling.
        val winner = match.winner ?: return
        val loser = match.loser ?: return

        when (match.bracketType) {
            BracketType.WINNER -> {
                advanceWinnerInWinnerBracket(match, winner)
                // Drop loser to loser bracket
                loser.recordLoss()
                dropToLoserBracket(match.roundNumber, match.matchIndex, loser)
            }
            BracketType.LOSER -> {
                advanceWinnerInLoserBracket(match, winner)
                // Loser is eliminated from tournament
                loser.recordLoss()
                PokemonLeagueMod.LOGGER.info("${loser.displayName} eliminated from tournament")
            }
            // Grand final results call no recordLoss. Whether a reset is needed is decided in
            // handleGrandFinalResult.
            BracketType.GRAND_FINAL -> {
                handleGrandFinalResult(match, winner, loser)
            }
        }
        processLoserByes()
    }

    /**
     * Loser-bracket byes: once nothing can feed a loser round any more (the earlier loser rounds
     * and the winner rounds that drop into it are over), a match left with one entrant sends it
     * on, and an empty one closes.
     */
    private fun processLoserByes() {
        loserBracket.forEachIndexed { i, round ->
            val fed = (loserBracket.take(i) + winnerBracket.take((i + 3) / 2)).all { r -> r.matches.all { it.isComplete } }
            if (!fed) return
            round.matches.filter { it.state == MatchState.PENDING && !it.isReady }.forEach { match ->
                match.winner = match.participant1 ?: match.participant2
                match.state = MatchState.COMPLETED
                match.winner?.let { advanceWinnerInLoserBracket(match, it) }
            }
        }
    }

    private fun advanceWinnerInWinnerBracket(match: TournamentMatch, winner: TournamentParticipant) {
        // roundNumber is 1-based, so it is also the 0-based index of the following round in
        // winnerBracket.
        val nextRoundNum = match.roundNumber
        if (nextRoundNum >= winnerBracket.size) {
            // This was the final winner bracket match
            // Winner goes to Grand Final as participant1 (winner bracket champion)
            winnerBracketChampion = winner
            grandFinal?.participant1 = winner
            PokemonLeagueMod.LOGGER.info("${winner.displayName} is the Winner Bracket Champion!")
            return
        }

        val nextRound = winnerBracket[nextRoundNum]
        val nextMatchIndex = match.matchIndex / 2

        val nextMatch = nextRound.matches.getOrNull(nextMatchIndex)
        if (nextMatch != null) {
            // An even index fills participant1 and an odd index fills participant2. Matches 2k and
            // 2k + 1 therefore meet in next-round match k.
            if (match.matchIndex % 2 == 0) {
                nextMatch.participant1 = winner
            } else {
                nextMatch.participant2 = winner
            }
            PokemonLeagueMod.LOGGER.info("${winner.displayName} advances to Winner R${nextRoundNum + 1}")
        }
    }

    private fun dropToLoserBracket(fromWinnerRound: Int, matchIndex: Int, loser: TournamentParticipant) {
        // A disqualified loser is out and drops nowhere. With bracketSize 2 the loser bracket is
        // empty, so the winner bracket final loser is the loser bracket champion.
        if (loser.isEliminated) return
        if (loserBracket.isEmpty()) {
            loserBracketChampion = loser
            grandFinal?.participant2 = loser
            return
        }

        // Calculate which loser bracket round the loser drops into
        // For winner round 1: drop into loser round 1
        // For winner round 2+: drop into loser round 2*(n-1), capped at the last loser round
        val targetLoserRoundIndex = if (fromWinnerRound == 1) {
            0
        } else {
            // Worked numbers: from winner round 2 this gives index 1, the feed-in round. For
            // bracketSize 8, winner round 3 gives min(3, 3) = 3, the loser bracket final. For
            // bracketSize 4, winner round 2 gives min(1, 1) = 1, also the loser bracket final.
            minOf((fromWinnerRound - 1) * 2 - 1, loserBracket.size - 1) // 2*(n-1) - 1 for 0-indexed
        }

        if (targetLoserRoundIndex >= 0 && targetLoserRoundIndex < loserBracket.size) {
            val targetRound = loserBracket[targetLoserRoundIndex]
            // Two winner round 1 matches feed one loser round 1 match; a later dropper meets one
            // loser-bracket survivor in its own feed-in match
            val targetMatchIndex = if (fromWinnerRound == 1) matchIndex / 2 else matchIndex
            val targetMatch = targetRound.matches.getOrNull(targetMatchIndex)

            if (targetMatch != null) {
                // The participant takes the first free slot. If both slots are already set, the
                // participant is placed nowhere, but the log line below still runs.
                if (targetMatch.participant1 == null) {
                    targetMatch.participant1 = loser
                } else if (targetMatch.participant2 == null) {
                    targetMatch.participant2 = loser
                }
                PokemonLeagueMod.LOGGER.info("${loser.displayName} drops to Loser R${targetLoserRoundIndex + 1}")
            }
        }
    }

    private fun advanceWinnerInLoserBracket(match: TournamentMatch, winner: TournamentParticipant) {
        // Find current round in loser bracket
        val currentRoundIndex = loserBracket.indexOfFirst { it.roundNumber == match.roundNumber }
        if (currentRoundIndex < 0) return

        val nextRoundIndex = currentRoundIndex + 1
        if (nextRoundIndex >= loserBracket.size) {
            // This was the final loser bracket match
            // Winner goes to Grand Final as participant2 (loser bracket champion)
            loserBracketChampion = winner
            grandFinal?.participant2 = winner
            PokemonLeagueMod.LOGGER.info("${winner.displayName} is the Loser Bracket Champion!")
            return
        }

        val nextRound = loserBracket[nextRoundIndex]
        // A reduction round halves the matches; a feed-in round keeps one match per survivor
        val nextMatchIndex = if (nextRound.matches.size < loserBracket[currentRoundIndex].matches.size) match.matchIndex / 2 else match.matchIndex

        // Fall back to the first match when the next round has fewer matches
        val targetMatch = nextRound.matches.getOrNull(nextMatchIndex) ?: nextRound.matches.getOrNull(0)

        if (targetMatch != null) {
            if (targetMatch.participant1 == null) {
                targetMatch.participant1 = winner
            } else if (targetMatch.participant2 == null) {
                targetMatch.participant2 = winner
            }
            PokemonLeagueMod.LOGGER.info("${winner.displayName} advances in Loser Bracket")
        }
    }

    /**
     * Handle grand final result
     * Double elimination: WB Champ must lose TWICE to lose the tournament
     * First loss in GF: LB Champ gets a reset match
     */
    private fun handleGrandFinalResult(match: TournamentMatch, winner: TournamentParticipant, loser: TournamentParticipant) {
        // Winner bracket champion = participant1
        // Loser bracket champion = participant2

        if (winner == winnerBracketChampion) {
            // WB Champion wins - tournament is over
            PokemonLeagueMod.LOGGER.info("${winner.displayName} wins the tournament (Winner Bracket)!")
        } else {
            // LB Champion won (WB Champion's first loss)
            // Need bracket reset - create a second grand final
            if (grandFinalReset == null) {
                // The reset swaps sides: participant1 is the loser bracket champion, unlike in
                // grandFinal. It is created only once, and matchIndex 1 sets it apart from
                // grandFinal, which also has roundNumber 0.
                grandFinalReset = TournamentMatch(
                    roundNumber = 0,
                    bracketType = BracketType.GRAND_FINAL,
                    matchIndex = 1,
                    participant1 = winner, // LB Champion
                    participant2 = loser,   // WB Champion (1 loss)
                    bestOf = match.bestOf
                )
                PokemonLeagueMod.LOGGER.info("Bracket reset! ${winner.displayName} forced a final match!")
            } else {
                // This was the reset match - LB Champion wins it
                PokemonLeagueMod.LOGGER.info("${winner.displayName} wins the tournament after bracket reset!")
            }
        }
    }

    /**
     * Check if the tournament is complete
     */
    fun isTournamentComplete(): Boolean {
        // This stays false until the grand final completes. If the loser bracket champion wins it,
        // it stays false until the reset exists and is complete.
        val gf = grandFinal ?: return false
        if (!gf.isComplete) return false

        // If WB Champion won the first GF without needing reset, tournament is over
        if (gf.winner == winnerBracketChampion) return true

        // Otherwise need to complete the reset match
        val reset = grandFinalReset ?: return false
        return reset.isComplete
    }

    /**
     * Get the tournament placements
     * Double elimination: 1st = GF/Reset winner, 2nd = GF/Reset loser, 3rd = LB finalist
     */
    fun getPlacements(): Triple<TournamentParticipant?, TournamentParticipant?, TournamentParticipant?> {
        // The reset is preferred as soon as it exists. While it is undecided, first and second
        // come from it, not from the grand final.
        val championshipMatch = grandFinalReset ?: grandFinal
        val first = championshipMatch?.winner
        val second = championshipMatch?.loser

        // 3rd place is the loser bracket finalist (who lost in the final LB match)
        val lbFinalMatch = loserBracket.lastOrNull()?.matches?.firstOrNull()
        // This is the loser of the only match in the last loser round, the loser bracket final. It
        // is null when loserBracket is empty.
        val third = lbFinalMatch?.loser

        return Triple(first, second, third)
    }

    /**
     * Find a match by its ID
     */
    fun findMatch(matchId: UUID): TournamentMatch? {
        for (round in winnerBracket) {
            round.matches.find { it.matchId == matchId }?.let { return it }
        }
        for (round in loserBracket) {
            round.matches.find { it.matchId == matchId }?.let { return it }
        }
        if (grandFinal?.matchId == matchId) return grandFinal
        if (grandFinalReset?.matchId == matchId) return grandFinalReset
        return null
    }

    /**
     * Find the current active match for a player
     */
    fun findMatchForPlayer(playerId: UUID): TournamentMatch? {
        // Check winner bracket
        for (round in winnerBracket) {
            for (match in round.matches) {
                // The first non-completed match in winner, loser, grand final, reset order is
                // returned. An earlier round wins over a later one.
                if (match.state != MatchState.COMPLETED && match.getAllPlayerIds().contains(playerId)) {
                    return match
                }
            }
        }
        // Check loser bracket
        for (round in loserBracket) {
            for (match in round.matches) {
                if (match.state != MatchState.COMPLETED && match.getAllPlayerIds().contains(playerId)) {
                    return match
                }
            }
        }
        // Check grand final
        grandFinal?.let {
            if (it.state != MatchState.COMPLETED && it.getAllPlayerIds().contains(playerId)) {
                return it
            }
        }
        grandFinalReset?.let {
            if (it.state != MatchState.COMPLETED && it.getAllPlayerIds().contains(playerId)) {
                return it
            }
        }
        return null
    }

    /**
     * Get all matches in the bracket
     */
    fun getAllMatches(): List<TournamentMatch> {
        val all = mutableListOf<TournamentMatch>()
        winnerBracket.forEach { all.addAll(it.matches) }
        loserBracket.forEach { all.addAll(it.matches) }
        grandFinal?.let { all.add(it) }
        grandFinalReset?.let { all.add(it) }
        return all
    }

    companion object {
        /**
         * Returns 1 for n ≤ 1, otherwise the smallest power of two ≥ n. For example, 5 gives 8,
         * which means 3 byes. The result fits in Int only for n up to 2^30.
         */
        fun nextPowerOfTwo(n: Int): Int {
            var power = 1
            while (power < n) {
                power *= 2
            }
            return power
        }
    }
}
