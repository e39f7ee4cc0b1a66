// Stand-in for Cobblemon's held item events: a Pokémon's held item about to change (cancelable).
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon

interface HeldItemEvent {
    val pokemon: Pokemon

    class Pre(override val pokemon: Pokemon) : HeldItemEvent {
        var isCanceled = false
            private set

        fun cancel() {
            isCanceled = true
        }
    }
}
