/*
 * Resolves a gym id through GymManager's config and passes the player a provider whose text is the
 * gym name and whose contents come from GymContainerMenu. An unknown id sends a not-found text and
 * stops.
 */
package com.evtator.pokemonleague.gym

import net.minecraft.class_124
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1703
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3908

object GymChestMenu {

    fun openMenu(player: class_3222, gymId: String) {
        val gymData = GymManager.getGymConfig().getGym(gymId)
        if (gymData == null) {
            player.method_43496(class_2561.method_43470("Arene introuvable!"))
            return
        }

        player.method_17355(object : class_3908 {
            override fun method_5476(): class_2561 {
                return class_2561.method_43470(gymData.gymName).method_27695(class_124.field_1065, class_124.field_1067)
            }

            override fun createMenu(containerId: Int, playerInventory: class_1661, player: class_1657): class_1703 {
                // Casts the factory's player argument to class_3222, so any other player type
                // throws ClassCastException.
                return GymContainerMenu(containerId, playerInventory, player as class_3222, gymData)
            }
        })
    }
}
