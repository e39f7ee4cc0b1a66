// Stand-in for Cobblemon's Species: a name and a National Pokédex number.
package com.cobblemon.mod.common.pokemon

import net.minecraft.class_2561
import net.minecraft.class_5250

class Species(val name: String, val nationalPokedexNumber: Int) {
    fun showdownId(): String = name.lowercase().filter { it.isLetterOrDigit() }

    val translatedName: class_5250
        get() = class_2561.method_43471("cobblemon.species.${showdownId()}.name")

    override fun toString(): String = name
}
