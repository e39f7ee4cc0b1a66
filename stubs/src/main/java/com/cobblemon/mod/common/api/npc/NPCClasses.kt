// Stand-in for Cobblemon's NPC classes: the kinds of NPC (their look and defaults), by id. The stand-in knows one.
package com.cobblemon.mod.common.api.npc

import com.cobblemon.mod.common.util.cobblemonResource
import net.minecraft.class_2960

class NPCClass(val id: class_2960)

object NPCClasses {
    private val classes = listOf(NPCClass(cobblemonResource("standard"))).associateBy { it.id }

    @JvmStatic
    fun getByIdentifier(identifier: class_2960): NPCClass? = classes[identifier]
}
