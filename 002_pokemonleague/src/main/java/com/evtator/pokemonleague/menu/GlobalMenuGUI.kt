/*
 * Opens one of two server-side chest menus for a player, the main menu or the badges menu. Each
 * opener passes method_17355 an anonymous class_3908. That object returns a styled title from
 * method_5476 and, in createMenu, builds the container with the id and inventory the call
 * supplies.
 */
package com.evtator.pokemonleague.menu

import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

/**
 * Classe helper pour créer les menus GUI
 */
object GlobalMenuGUI {

    /**
     * Ouvre le menu principal global
     */
    fun openMainMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                // The title text gets two class_124 styles in one call through method_27695.
                return class_2561.method_43470("Menu Principal").method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(
                containerId: Int,
                playerInventory: class_1661,
                player: class_1657
            ): class_1703 {
                // The class_1657 argument is cast back to class_3222 because both containers take
                // that type as their player.
                return MainMenuContainer(containerId, playerInventory, player as class_3222)
            }
        })
    }

    /**
     * Ouvre le menu des badges
     */
    fun openBadgesMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470("Mes Badges").method_27695(class_124.field_1076, class_124.field_1067)
            }

            override fun createMenu(
                containerId: Int,
                playerInventory: class_1661,
                player: class_1657
            ): class_1703 {
                return BadgesMenuContainer(containerId, playerInventory, player as class_3222)
            }
        })
    }
}
