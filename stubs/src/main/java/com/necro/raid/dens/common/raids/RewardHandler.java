// Stand-in for the raid mod's RewardHandler: at a raid's end, runs the completion commands of its config for each player,
// as the server console.
package com.necro.raid.dens.common.raids;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import java.util.List;

public class RewardHandler {
    /** %player%: the player, %result%: won or lost, %pokemon%: the boss's species. */
    private static final List<String> COMPLETION_COMMANDS = List.of("say %player% %result% the raid against %pokemon%");

    private final RaidInstance raid;

    public RewardHandler(RaidInstance raid) { this.raid = raid; }

    public void executeCompletionCommands(class_3222 player, boolean won) {
        MinecraftServer server = player.method_5682();
        for (String command : COMPLETION_COMMANDS) {
            server.method_3734().method_44252(server.method_3739(), command.replace("%player%", player.name())
                .replace("%result%", won ? "won" : "lost").replace("%pokemon%", raid.getRaidBoss().properties().getSpecies()));
        }
    }
}
