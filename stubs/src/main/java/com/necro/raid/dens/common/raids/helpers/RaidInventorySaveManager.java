// Stand-in for the raid mod's RaidInventorySaveManager: keeps a player's inventory, in memory, while they are in a raid.
package com.necro.raid.dens.common.raids.helpers;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class RaidInventorySaveManager {
    /** Each saved player's non-empty slots. */
    private static final Map<UUID, Map<Integer, class_1799>> SAVED = new HashMap<>();

    private RaidInventorySaveManager() {}

    public static boolean hasSavedInventory(class_3222 player) { return SAVED.containsKey(player.method_5667()); }

    /** Keeps a copy of each non-empty slot, then empties the inventory. */
    public static void saveAndClearInventory(class_3222 player) {
        class_1661 inventory = player.method_31548();
        Map<Integer, class_1799> slots = new LinkedHashMap<>();
        for (int i = 0; i < inventory.method_5439(); i++) {
            if (!inventory.method_5438(i).method_7960()) slots.put(i, inventory.method_5438(i).method_7972());
        }
        SAVED.put(player.method_5667(), slots);
        inventory.method_5448();
    }

    /** Puts each saved stack back into its slot, over what the slot holds. */
    public static void restoreInventory(class_3222 player) {
        Map<Integer, class_1799> slots = SAVED.remove(player.method_5667());
        if (slots == null) return;
        slots.forEach(player.method_31548()::method_5447);
    }
}
