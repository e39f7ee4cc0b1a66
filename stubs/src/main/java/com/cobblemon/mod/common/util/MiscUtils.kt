// Stand-in for Cobblemon's utility functions: the running server, Cobblemon ids and battle texts.
package com.cobblemon.mod.common.util

import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_5250
import net.minecraft.server.MinecraftServer

fun server(): MinecraftServer? = standin.StandInServer.server()

fun cobblemonResource(path: String): class_2960 = class_2960.method_60655("cobblemon", path)

fun battleLang(key: String, vararg objects: Any): class_5250 = class_2561.method_43469("cobblemon.battle.$key", *objects)
