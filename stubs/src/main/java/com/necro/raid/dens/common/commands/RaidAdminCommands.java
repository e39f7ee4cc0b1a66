// Stand-in for the raid mod's RaidAdminCommands: /crd refresh PLAYER (op level 2) clears a player's raid state.
package com.necro.raid.dens.common.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.necro.raid.dens.common.raids.helpers.RaidHelper;
import com.necro.raid.dens.common.raids.helpers.RaidJoinHelper;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class RaidAdminCommands {
    private RaidAdminCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("crd").requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("refresh").then(class_2170.method_9244("player", class_2186.method_9305())
                .executes(context -> refreshPlayer(context, class_2186.method_9315(context, "player"))))));
    }

    /** The player leaves their raid, its queue and their invitations, so they may start or join a raid again. */
    public static int refreshPlayer(CommandContext<class_2168> context, class_3222 player) {
        RaidJoinHelper.removeParticipant(player);
        RaidJoinHelper.removeFromQueue(player, false);
        RaidHelper.removeRequests(player.method_5667());
        context.getSource().method_9226(() -> class_2561.method_43470("Refreshed the raid state of " + player.name()), true);
        return 1;
    }
}
