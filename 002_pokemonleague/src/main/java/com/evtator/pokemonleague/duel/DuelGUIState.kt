package com.evtator.pokemonleague.duel

import java.util.UUID

// État temporaire du joueur pendant la config du duel
data class DuelGUIState(
    var mode: DuelMode? = null,
    var partnerId: UUID? = null,
    var partnerName: String? = null,
    var opponent1Id: UUID? = null,     // Pour 2V2: premier adversaire
    var opponent1Name: String? = null,
    var opponent2Id: UUID? = null,     // Pour 2V2: deuxième adversaire
    var opponent2Name: String? = null,
    var bestOf: BestOf? = null,
    var arenaId: String? = null        // Arène sélectionnée
)
