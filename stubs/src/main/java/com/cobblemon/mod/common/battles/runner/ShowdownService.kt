// Stand-in for Cobblemon's ShowdownService: where battle messages go to the Showdown engine. There is no engine: each
// message prints one line.
package com.cobblemon.mod.common.battles.runner

import com.cobblemon.mod.common.battles.BattleRegistry
import java.util.UUID

class ShowdownService {
    fun send(battleId: UUID, messages: Array<String>) {
        val battle = BattleRegistry.getBattle(battleId)?.describe() ?: battleId.toString()
        for (message in messages) standin.Out.line("[showdown] $battle: $message")
    }

    companion object {
        val service = ShowdownService()
    }
}
