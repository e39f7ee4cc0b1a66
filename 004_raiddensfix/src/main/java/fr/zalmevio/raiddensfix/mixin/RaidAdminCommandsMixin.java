package fr.zalmevio.raiddensfix.mixin;

import com.mojang.brigadier.context.CommandContext;
import com.necro.raid.dens.common.commands.RaidAdminCommands;
import com.necro.raid.dens.common.raids.helpers.RaidHelper;
import com.necro.raid.dens.common.raids.helpers.RaidInventorySaveManager;
import com.necro.raid.dens.common.util.RaidUtils;

import fr.zalmevio.raiddensfix.RaidRecoveryManager;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * RaidAdminCommands mixin — enhances /crd refresh with inventory restore and
 * forced teleportation if the player is still in the raid dimension.
 */
@Mixin(value = RaidAdminCommands.class, remap = false)
public class RaidAdminCommandsMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    /**
     * After RaidAdminCommands.refreshPlayer() succeeds, restore the player's
     * inventory if it is still saved (restore-zombie), teleport the player out
     * of the raid dimension if still there, and clean up the disk backup.
     */
    @Inject(
            method = "refreshPlayer(Lcom/mojang/brigadier/context/CommandContext;Lnet/minecraft/class_3222;)I",
            at = @At("RETURN")
    )
    private static void raiddensfix_enhanceRefresh(CommandContext<class_2168> context, class_3222 player, CallbackInfoReturnable<Integer> cir) {
        // Only enhance if the original refresh succeeded (returned 1)
        if (cir.getReturnValue() != 1) return;

        // Everything below runs only after a successful refresh. The order is inventory, then
        // teleport, then disk-backup cleanup. That final cleanup is the only one on the fallback
        // branch, because restoreInventory() is not called there.
        LOGGER.info("[RaidDensFix] Enhancing /crd refresh for {}", player.method_5477().getString());

        // restore-zombie: if inventory is saved, restore it
        if (RaidInventorySaveManager.hasSavedInventory(player)) {
            // restoreInventory() also runs the RaidInventorySaveMixin hooks. Raid items are
            // stripped first, and the disk backup is removed when it returns.
            RaidInventorySaveManager.restoreInventory(player);
            LOGGER.info("[RaidDensFix] Inventory restored for {} via /crd refresh", player.method_5477().getString());
            context.getSource().method_9226(
                    () -> class_2561.method_43470("[Raid Fix] Inventaire restaure pour " + player.method_5477().getString()),
                    true);
        } else {
            // Even without saved inventory, check disk backup as fallback
            RaidRecoveryManager.INSTANCE.onPlayerJoin(player);
        }

        // If the player is still in a raid dimension, teleport them out
        if (RaidUtils.isRaidDimension(player.method_37908())) {
            // This runs after the inventory step on both branches, so the player is teleported
            // only once their inventory has been handled.
            RaidHelper.teleportFromRaid(player);
            LOGGER.info("[RaidDensFix] Player {} teleported out of raid dimension via /crd refresh", player.method_5477().getString());
            context.getSource().method_9226(
                    () -> class_2561.method_43470("[Raid Fix] Joueur teleporte hors de la dimension raid"),
                    true);
        }

        // Clean up disk backup
        RaidRecoveryManager.INSTANCE.cleanupDiskBackup(player.method_5667());
    }
}
