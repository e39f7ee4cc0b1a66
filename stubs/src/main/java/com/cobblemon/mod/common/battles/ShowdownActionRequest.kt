// Stand-in for Cobblemon's ShowdownActionRequest: what Showdown asks of an actor, the moves of each active Pokémon.
package com.cobblemon.mod.common.battles

class ShowdownActionRequest(val active: List<ShowdownActive>? = null)

class ShowdownActive(val moves: List<ShowdownMove>)

class ShowdownMove(val id: String, val disabled: Boolean = false)
