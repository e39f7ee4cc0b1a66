/*
 * Supplies the tournament administration menu, titled "Administration Tournoi" with two class_124
 * styles, whose createMenu builds a TournamentGUI.AdminMainContainer.
 */
package com.evtator.pokemonleague.tournament

import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

class AdminMenuProvider : class_3908 {
    override fun method_5476(): class_2561 {
        return class_2561.method_43470("Administration Tournoi").method_27695(
            class_124.field_1065,
            class_124.field_1067
        )
    }
    /**
     * The cast to class_3222 needs player to be that type; any other class_1657 makes Kotlin throw
     * ClassCastException.
     */
    override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
        return TournamentGUI.AdminMainContainer(containerId, playerInventory, player as class_3222)
    }
}
