/*
 * Keeps one DuelGuiState per player id in a shared concurrent map and opens the duel menu screen
 * for a player. openDuelMenu resets that state to the main menu before opening. reopenCurrentMenu
 * keeps the state and only picks the window title from its current screen. Either way, the new
 * DuelScreenHandler looks up the same state object and builds whichever screen it names.
 * clearState drops the entry, so the next lookup creates a fresh state.
 */
package com.bravivo.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;

public class DuelGuiManager {

    /**
     * Entries are created lazily by getOrCreateState and stay until clearState removes them.
     */
    private static final Map<UUID, DuelGuiState> playerStates = new ConcurrentHashMap<>();

    public static DuelGuiState getOrCreateState(UUID playerId) {
        return playerStates.computeIfAbsent(playerId, k -> new DuelGuiState());
    }

    public static void clearState(UUID playerId) {
        playerStates.remove(playerId);
    }

    public static void openDuelMenu(class_3222 player) {
        DuelGuiState state = getOrCreateState(player.method_5667());
        state.reset();

        // The factory ignores its own player argument and builds the handler around the captured
        // player.
        player.method_17355(new class_747(
            (syncId, playerInventory, playerEntity) -> {
                return new DuelScreenHandler(syncId, playerInventory, player);
            },
            class_2561.method_43471("bravivo.gui.title.main")
        ));
    }

    public static void reopenCurrentMenu(class_3222 player) {
        DuelGuiState state = getOrCreateState(player.method_5667());

        // Only picks the title; the handler decides which items to show from the same state.
        String titleKey = switch (state.getCurrentGui()) {
            case MAIN_MENU -> "bravivo.gui.title.main";
            case PARTNER_SELECT -> "bravivo.gui.title.partner_select";
            case OPPONENT_SELECT -> "bravivo.gui.title.player_select";
            case BEST_OF_SELECT -> "bravivo.gui.title.bestof";
            case ARENA_SELECT -> "bravivo.gui.title.arena";
            case READY_CHECK -> "bravivo.gui.title.ready";
        };

        player.method_17355(new class_747(
            (syncId, playerInventory, playerEntity) -> {
                return new DuelScreenHandler(syncId, playerInventory, player);
            },
            class_2561.method_43471(titleKey)
        ));
    }
}
