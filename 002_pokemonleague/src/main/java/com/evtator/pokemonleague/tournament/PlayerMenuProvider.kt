/*
 * Supplies the player-facing tournament menu, titled "Tournoi" with two class_124 styles, opening
 * TournamentGUI.PlayerMainContainer.
 */
package com.evtator.pokemonleague.tournament

import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

class PlayerMenuProvider : class_3908 {
    override fun method_5476(): class_2561 {
        return class_2561.method_43470("Tournoi").method_27695(
            class_124.field_1065,
            class_124.field_1067
        )
    }
    /**
     * The player reaching this must be a class_3222; Kotlin's as cast throws ClassCastException
     * otherwise rather than returning null.
     */
    override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
        return TournamentGUI.PlayerMainContainer(containerId, playerInventory, player as class_3222)
    }
}
