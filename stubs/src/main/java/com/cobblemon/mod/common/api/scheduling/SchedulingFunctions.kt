// Stand-in for Cobblemon's scheduling functions: run an action on the server after a delay in ticks or in seconds.
package com.cobblemon.mod.common.api.scheduling

import com.cobblemon.mod.common.util.server
import net.minecraft.class_3738

fun afterOnServer(ticks: Int = 0, seconds: Float = 0F, action: () -> Unit) {
    val server = server() ?: return
    server.method_18858(class_3738(server.method_3780() + ticks + (seconds * 20).toInt(), action))
}

fun afterOnServer(seconds: Float, action: () -> Unit) = afterOnServer(0, seconds, action)
