// Part of the stand-in server: the console lines for what players do in the outside mods whose code 004 hooks: raids at
// raid crystals, the hunts screens and captures, battles won against wild Pokémon.
package standin;

import com.cobblebattlerewards.CobbleBattleRewards;
import com.cobblehunts.gui.HuntPCGui;
import com.cobblehunts.gui.TurnInGui;
import com.cobblehunts.gui.huntsgui.HuntsGuiUtils;
import com.cobblehunts.utils.CatchingTracker;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.necro.raid.dens.common.blocks.block.RaidCrystalBlock;
import com.necro.raid.dens.common.blocks.entity.RaidCrystalBlockEntity;
import com.necro.raid.dens.common.raids.RaidInstance;
import com.necro.raid.dens.common.raids.helpers.RaidHelper;
import com.necro.raid.dens.common.raids.helpers.RaidInvitationManager;
import com.necro.raid.dens.common.raids.helpers.RaidReadyManager;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

final class OtherModSteps {
    private OtherModSteps() {}

    /**
     * raid start HOST SPECIES TIER [PLAYER...]: HOST uses a raid crystal and the raid starts with HOST and the PLAYERs;
     * raid invite HOST SPECIES TIER PLAYER...: HOST uses a raid crystal and invites the PLAYERs to its ready check;
     * raid ready NAME: NAME is ready; raid end NAME: the boss of NAME's raid is defeated.
     */
    static void raid(String[] words, Function<String, class_3222> players) {
        class_3222 player = players.apply(words[2]);
        switch (words[1]) {
            case "start", "invite" -> {
                List<class_3222> others = new ArrayList<>();
                for (int i = 5; i < words.length; i++) others.add(players.apply(words[i]));
                RaidCrystalBlockEntity crystal = new RaidCrystalBlockEntity(new RaidInstance.RaidBoss(PokemonProperties.parse(words[3]),
                    RaidInstance.RaidTier.values()[Integer.parseInt(words[4]) - 1]));
                if (!new RaidCrystalBlock().startOrJoinRaid(player, new class_2680(), crystal, player.method_31548().method_7391())) return;
                if (words[1].equals("invite")) RaidInvitationManager.sendInvitations(player, others, crystal.getRaidId());
                else {
                    others.add(0, player);
                    RaidInvitationManager.startRaidWithParticipants(player, crystal, others);
                }
            }
            case "ready" -> RaidReadyManager.ready(player);
            case "end" -> {
                RaidInstance raid = RaidHelper.raidOf(player);
                if (raid == null) throw new IllegalArgumentException(words[2] + " is in no raid");
                raid.win(player.field_13995);
            }
            default -> throw new IllegalArgumentException("raid start|invite|ready|end");
        }
    }

    /** hunts NAME [pc|turnin]: NAME opens the hunts screen, the hunt PC or the turn-in screen. */
    static void hunts(class_3222 player, String screen) {
        switch (screen) {
            case "" -> HuntsGuiUtils.open(player);
            case "pc" -> HuntPCGui.open(player);
            case "turnin" -> TurnInGui.open(player);
            default -> throw new IllegalArgumentException("hunts NAME [pc|turnin]");
        }
    }

    /** capture NAME PROPERTIES: NAME captures the Pokémon into the party, which the hunts mod hears of. */
    static void capture(class_3222 player, String properties) {
        CatchingTracker.INSTANCE.handlePokemonCaptured(player, StandInServer.catchPokemon(player, properties));
    }

    /** defeat NAME PROPERTIES: NAME defeats that wild Pokémon in battle; the battle-rewards mod rewards the victory. */
    static void defeat(class_3222 player, String properties) {
        CobbleBattleRewards.INSTANCE.rewardVictory(player, PokemonProperties.parse(properties).create());
    }
}
