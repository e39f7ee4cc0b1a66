/*
 * Holds a player's mutable choices during 2v2 partner selection.
 */
package com.evtator.pokemonleague.ranked

import java.util.UUID

/**
 * Every field starts as null; RankedGUI sets only the mode and leaves the partner fields null.
 */
data class RankedGUIState(
    var mode: QueueMode? = null,
    var partnerId: UUID? = null,
    var partnerName: String? = null
)
