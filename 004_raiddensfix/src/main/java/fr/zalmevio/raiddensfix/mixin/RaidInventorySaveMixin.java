package fr.zalmevio.raiddensfix.mixin;

import com.necro.raid.dens.common.raids.helpers.RaidInventorySaveManager;

import fr.zalmevio.raiddensfix.RaidRecoveryManager;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * RaidInventorySaveManager mixin — safeguards inventory during save/restore operations.
 *
 * Targets:
 * - saveAndClearInventory(): persist-before-clear + re-give-after-clear (player keeps
 *   items during raid) + raid item save/restore
 * - restoreInventory(): remove-raid-items + disk-cleanup
 *
 * NOTE: saveAndClearInventory() clears the player's inventory. Our persist-before-clear
 * and re-give-after-clear intercept it so that the player keeps their items during a
 * raid. The original save + clear behavior still runs.
 */
@Mixin(value = RaidInventorySaveManager.class, remap = false)
public class RaidInventorySaveMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    /**
     * Before saveAndClearInventory clears the player's inventory, persist a copy
     * to disk as an independent backup, and save raid-specific items.
     */
    @Inject(method = "saveAndClearInventory(Lnet/minecraft/class_3222;)V", at = @At("HEAD"))
    private static void raiddensfix_persistBeforeClear(class_3222 player, CallbackInfo ci) {
        // This must run at HEAD: the original method clears the inventory, so a copy taken later
        // would be empty. The backup stays on disk through the raid and is what the TAIL hook
        // re-gives from.
        RaidRecoveryManager.INSTANCE.persistInventoryToDisk(player);
        // Also save raid-specific items for easy restore
        RaidRecoveryManager.INSTANCE.saveRaidItems(player);
        LOGGER.debug("[RaidDensFix] Inventory persisted to disk for {} before save-and-clear", player.method_5477().getString());
    }

    /**
     * After saveAndClearInventory clears the player's inventory, immediately
     * re-give them their items from the disk backup, so the player keeps their
     * inventory during the raid while saveAndClearInventory still runs.
     */
    @Inject(method = "saveAndClearInventory(Lnet/minecraft/class_3222;)V", at = @At("TAIL"))
    private static void raiddensfix_restoreAfterClear(class_3222 player, CallbackInfo ci) {
        // At TAIL, the original save and clear have both finished, so items re-given here cannot
        // be wiped by the clear. A false return only skips the log line; raid items are restored
        // either way.
        if (RaidRecoveryManager.INSTANCE.restoreFromDisk(player, false)) {
            LOGGER.info("[RaidDensFix] Inventory re-given to {} after clear — player keeps their items", player.method_5477().getString());
        }
        // Also restore raid items
        RaidRecoveryManager.INSTANCE.restoreRaidItems(player);
    }

    /**
     * Before restoreInventory puts items back, remove raid items from the
     * player's inventory so they do not survive the restore.
     */
    @Inject(method = "restoreInventory(Lnet/minecraft/class_3222;)V", at = @At("HEAD"))
    private static void raiddensfix_removeRaidItemsBeforeRestore(class_3222 player, CallbackInfo ci) {
        // This runs before the saved inventory comes back, so items held during the raid are
        // stripped instead of being mixed into the restored inventory.
        RaidRecoveryManager.INSTANCE.removeRaidItemsFromInventory(player);
    }

    /**
     * After restoreInventory completes, clean up the disk backup since
     * the inventory has been restored.
     */
    @Inject(method = "restoreInventory(Lnet/minecraft/class_3222;)V", at = @At("TAIL"))
    private static void raiddensfix_cleanupAfterRestore(class_3222 player, CallbackInfo ci) {
        // TAIL runs only when restoreInventory() returns normally. If it throws, the disk backup
        // is kept.
        RaidRecoveryManager.INSTANCE.cleanupDiskBackup(player.method_5667());
        LOGGER.debug("[RaidDensFix] Disk backup cleaned up for {} after restore", player.method_5477().getString());
    }
}
