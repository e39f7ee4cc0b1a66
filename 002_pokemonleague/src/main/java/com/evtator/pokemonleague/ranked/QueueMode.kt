/*
 * Lists the four queues as every pairing of team size (is2v2) with whether the match is ranked,
 * each with a label for menus. fromString turns typed text into one of them.
 */
package com.evtator.pokemonleague.ranked

/**
 * Queue mode for ranked matches
 */
enum class QueueMode(
    val displayName: String,
    val is2v2: Boolean,
    val isRanked: Boolean
) {
    UNRANKED_1V1("Unranked 1v1", false, false),
    UNRANKED_2V2("Unranked 2v2", true, false),
    RANKED_1V1("Ranked 1v1", false, true),
    RANKED_2V2("Ranked 2v2", true, true);

    companion object {
        /**
         * Matching ignores case, so "R1V1" works. The bare "1v1" and "2v2" mean the unranked
         * modes, and any other text gives null.
         */
        fun fromString(str: String): QueueMode? {
            return when (str.lowercase()) {
                "ranked1v1", "r1v1", "ranked_1v1" -> RANKED_1V1
                "ranked2v2", "r2v2", "ranked_2v2" -> RANKED_2V2
                "unranked1v1", "unranked_1v1", "1v1" -> UNRANKED_1V1
                "unranked2v2", "unranked_2v2", "2v2" -> UNRANKED_2V2
                else -> null
            }
        }
    }
}
