// Stand-in for Cobblemon's events: observables that the stand-in battles post to.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent
import com.cobblemon.mod.common.api.events.battles.BattleStartedPostEvent
import com.cobblemon.mod.common.api.events.battles.BattleStartedPreEvent
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent
import com.cobblemon.mod.common.api.events.pokemon.HeldItemEvent

/** Listeners called in priority order, then in the order they subscribed. */
class EventObservable<T> {
    private val listeners = mutableListOf<Pair<Priority, (T) -> Unit>>()

    /**
     * Returns nothing, so no listener can be removed, unlike Cobblemon's, which returns a
     * subscription.
     */
    fun subscribe(priority: Priority = Priority.NORMAL, handler: (T) -> Unit) {
        listeners += priority to handler
    }

    fun post(event: T) {
        listeners.sortedBy { it.first.ordinal }.forEach { it.second(event) }
    }
}

/**
 * Cobblemon's object holds many more events.
 */
object CobblemonEvents {
    @JvmField val BATTLE_STARTED_PRE = EventObservable<BattleStartedPreEvent>()
    @JvmField val BATTLE_STARTED_POST = EventObservable<BattleStartedPostEvent>()
    @JvmField val BATTLE_VICTORY = EventObservable<BattleVictoryEvent>()
    @JvmField val BATTLE_FLED = EventObservable<BattleFledEvent>()
    @JvmField val HELD_ITEM_PRE = EventObservable<HeldItemEvent.Pre>()
}
