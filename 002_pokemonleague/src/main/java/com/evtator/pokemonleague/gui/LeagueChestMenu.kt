/*
 * Opens the league chest screen for a player by handing player.method_17355 an anonymous
 * class_3908 whose title is a styled "Ligue Pokemon" text and whose createMenu builds a new
 * LeagueContainerMenu each time the screen opens.
 */
package com.evtator.pokemonleague.gui

import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

object LeagueChestMenu {
    fun openMenu(player: class_3222) {
        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470("Ligue Pokemon")
                    .method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                // The cast assumes the player passed back here is a class_3222.
                return LeagueContainerMenu(containerId, playerInventory, player as class_3222)
            }
        })
    }
}
