/*
 * Drives the duel menu as a 27-slot screen whose items act as buttons. Each load method fills
 * slots with items and registers a Runnable for each clickable slot. A handler updates the shared
 * DuelGuiState, sets the next screen and calls loadCurrentGui to redraw in place. The flow goes
 * main menu, then partner select for 2v2 only, then opponent select, best-of select and arena
 * select. An arena click builds and sends the invitation and closes the screen. Clicks act only
 * through the handler map, so slots without a handler do nothing.
 */
package com.bravivo.gui;

import com.bravivo.BraviVo;
import com.bravivo.arena.Arena;
import com.bravivo.duel.BestOf;
import com.bravivo.duel.DuelInvitation;
import com.bravivo.duel.DuelManager;
import com.bravivo.duel.DuelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3917;

public class DuelScreenHandler extends class_1707 {

    private final class_3222 player;
    private final DuelGuiState state;
    private final class_1277 inventory;
    /**
     * Maps slot index to its action; rebuilt on every screen load.
     */
    private final Map<Integer, Runnable> clickHandlers;

    // Cached data
    private List<class_3222> cachedOnlinePlayers;
    /**
     * Both lists are refilled each time the screen that uses them loads.
     */
    private List<Arena> cachedArenas;

    public DuelScreenHandler(int syncId, class_1661 playerInventory, class_3222 player) {
        super(class_3917.field_17326, syncId, playerInventory,
            new class_1277(27), 3);

        this.player = player;
        this.state = DuelGuiManager.getOrCreateState(player.method_5667());
        this.inventory = (class_1277) this.method_7629();
        this.clickHandlers = new HashMap<>();
        this.cachedOnlinePlayers = new ArrayList<>();
        this.cachedArenas = new ArrayList<>();

        // Builds whatever screen the state already names, so reopening returns the player to the
        // same step.
        loadCurrentGui();
    }

    private void loadCurrentGui() {
        clearInventory();
        // Clearing the handlers stops the previous screen's slot actions from firing on the new
        // one.
        clickHandlers.clear();

        switch (state.getCurrentGui()) {
            case MAIN_MENU -> loadMainMenu();
            case PARTNER_SELECT -> loadPartnerSelect();
            case OPPONENT_SELECT -> loadOpponentSelect();
            case BEST_OF_SELECT -> loadBestOfSelect();
            case ARENA_SELECT -> loadArenaSelect();
        }
    }

    private void clearInventory() {
        for (int i = 0; i < inventory.method_5439(); i++) {
            inventory.method_5447(i, class_1799.field_8037);
        }
    }

    private void loadMainMenu() {
        // Fill with filler panes
        for (int i = 0; i < 27; i++) {
            // Panes fill every slot first, and the buttons below overwrite slots 11, 15 and 22.
            inventory.method_5447(i, GuiHelper.createFillerPane());
        }

        // 1v1 button (slot 11)
        inventory.method_5447(11, GuiHelper.create1v1Button());
        // 1v1 skips partner selection and goes straight to opponents.
        clickHandlers.put(11, () -> {
            state.setDuelType(DuelType.ONE_V_ONE);
            state.setCurrentGui(DuelGuiState.GuiType.OPPONENT_SELECT);
            loadCurrentGui();
        });

        // 2v2 button (slot 15)
        inventory.method_5447(15, GuiHelper.create2v2Button());
        // 2v2 asks for a partner before opponents.
        clickHandlers.put(15, () -> {
            state.setDuelType(DuelType.TWO_V_TWO);
            state.setCurrentGui(DuelGuiState.GuiType.PARTNER_SELECT);
            loadCurrentGui();
        });

        // Cancel button (slot 22)
        inventory.method_5447(22, GuiHelper.createCancelButton());
        // Cancel resets the state before closing, so the next open starts at the main menu.
        clickHandlers.put(22, this::closeAndReset);
    }

    private void loadPartnerSelect() {
        clearInventory();
        // The cached list already excludes this player.
        cacheOnlinePlayers();

        int slot = 0;
        for (class_3222 online : cachedOnlinePlayers) {
            // Heads fill slots 0 to 25 at most; any further players are not shown.
            if (slot >= 26) break; // Leave slot 26 for cancel
            if (online.method_5667().equals(player.method_5667())) continue; // Skip self

            final UUID partnerId = online.method_5667();
            inventory.method_5447(slot, GuiHelper.createPlayerHead(online,
                List.of(class_2561.method_43470("Click to select as partner").method_27694(s -> s.method_36139(0xAAAAAA)))));

            clickHandlers.put(slot, () -> {
                // One click picks the partner and moves on to opponent selection.
                state.setPartnerId(partnerId);
                state.setCurrentGui(DuelGuiState.GuiType.OPPONENT_SELECT);
                loadCurrentGui();
            });

            slot++;
        }

        // Cancel button
        inventory.method_5447(26, GuiHelper.createCancelButton());
        clickHandlers.put(26, this::closeAndReset);
    }

    private void loadOpponentSelect() {
        clearInventory();
        cacheOnlinePlayers();

        // Read once per load; since every click reloads the screen, the status count stays
        // current.
        int requiredOpponents = state.getRequiredOpponents();
        int selectedCount = state.getOpponentIds().size();

        int slot = 0;
        for (class_3222 online : cachedOnlinePlayers) {
            // Slot 25 holds the status item and 26 cancel, so at most 25 heads fit.
            if (slot >= 25) break; // Leave room for status and cancel
            if (online.method_5667().equals(player.method_5667())) continue; // Skip self
            // The partner is hidden only in 2v2, so they cannot also be picked as an opponent.
            if (state.getDuelType() == DuelType.TWO_V_TWO &&
                online.method_5667().equals(state.getPartnerId())) continue; // Skip partner

            final UUID opponentId = online.method_5667();
            boolean isSelected = state.getOpponentIds().contains(opponentId);

            List<class_2561> lore = new ArrayList<>();
            if (isSelected) {
                lore.add(class_2561.method_43470("SELECTED").method_27694(s -> s.method_36139(0x00FF00)));
                lore.add(class_2561.method_43470("Click to deselect").method_27694(s -> s.method_36139(0xAAAAAA)));
            } else {
                lore.add(class_2561.method_43470("Click to select").method_27694(s -> s.method_36139(0xAAAAAA)));
            }

            class_1799 head = GuiHelper.createPlayerHead(online, lore);
            if (isSelected) {
                head.method_7939(1);
            }

            inventory.method_5447(slot, head);

            // A click on a selected head always deselects it; an unselected head is added only
            // while below the required count, so a third pick in 2v2 is ignored.
            clickHandlers.put(slot, () -> {
                if (state.getOpponentIds().contains(opponentId)) {
                    state.removeOpponent(opponentId);
                } else if (state.getOpponentIds().size() < requiredOpponents) {
                    state.addOpponent(opponentId);
                }

                // If enough opponents selected, move to next screen
                if (state.hasEnoughOpponents()) {
                    // In 2v2 the first pick redraws with "Selected: 1/2", and the second moves on
                    // to best-of.
                    state.setCurrentGui(DuelGuiState.GuiType.BEST_OF_SELECT);
                }
                loadCurrentGui();
            });

            slot++;
        }

        // Status indicator
        inventory.method_5447(25, GuiHelper.createItem(
            new class_1799(class_1802.field_8407),
            "Selected: " + selectedCount + "/" + requiredOpponents,
            class_124.field_1054));

        // Cancel button
        inventory.method_5447(26, GuiHelper.createCancelButton());
        clickHandlers.put(26, this::closeAndReset);
    }

    private void loadBestOfSelect() {
        clearInventory();

        // Fill with filler panes
        for (int i = 0; i < 27; i++) {
            // Same layout as the main menu: panes everywhere, then buttons at 11, 13 and 15 and
            // cancel at 22.
            inventory.method_5447(i, GuiHelper.createFillerPane());
        }

        // BO1 button (slot 11)
        inventory.method_5447(11, GuiHelper.createBO1Button());
        // Each best-of button stores its choice and advances to arena selection.
        clickHandlers.put(11, () -> {
            state.setBestOf(BestOf.BO1);
            state.setCurrentGui(DuelGuiState.GuiType.ARENA_SELECT);
            loadCurrentGui();
        });

        // BO3 button (slot 13)
        inventory.method_5447(13, GuiHelper.createBO3Button());
        clickHandlers.put(13, () -> {
            state.setBestOf(BestOf.BO3);
            state.setCurrentGui(DuelGuiState.GuiType.ARENA_SELECT);
            loadCurrentGui();
        });

        // BO5 button (slot 15)
        inventory.method_5447(15, GuiHelper.createBO5Button());
        clickHandlers.put(15, () -> {
            state.setBestOf(BestOf.BO5);
            state.setCurrentGui(DuelGuiState.GuiType.ARENA_SELECT);
            loadCurrentGui();
        });

        // Cancel button
        inventory.method_5447(22, GuiHelper.createCancelButton());
        clickHandlers.put(22, this::closeAndReset);
    }

    private void loadArenaSelect() {
        clearInventory();
        // The arena list depends on the chosen format.
        cacheArenas();

        int slot = 0;
        for (Arena arena : cachedArenas) {
            if (slot >= 26) break; // Leave slot 26 for cancel

            // Readiness is checked for the chosen format only.
            boolean isReady = state.getDuelType() == DuelType.ONE_V_ONE ?
                arena.is1v1Ready() : arena.is2v2Ready();
            boolean isAvailable = arena.isAvailable();

            inventory.method_5447(slot, GuiHelper.createArenaItem(
                arena.getName(), isAvailable, isReady));

            // Arenas that are not ready or not free are still drawn, but get no handler, so
            // clicking them does nothing.
            if (isReady && isAvailable) {
                clickHandlers.put(slot, () -> {
                    state.setSelectedArena(arena);
                    // Choosing an arena sends the invitation at once; there is no separate confirm
                    // screen.
                    sendInvitation();
                });
            }

            slot++;
        }

        // If no arenas, show message
        if (cachedArenas.isEmpty()) {
            // The notice at slot 13 appears only when there are no arenas at all.
            inventory.method_5447(13, GuiHelper.createItem(
                new class_1799(class_1802.field_8077),
                "No arenas available",
                class_124.field_1061,
                List.of(class_2561.method_43470("Ask an admin to create arenas").method_27694(s -> s.method_36139(0xAAAAAA)))));
        }

        // Cancel button
        inventory.method_5447(26, GuiHelper.createCancelButton());
        clickHandlers.put(26, this::closeAndReset);
    }

    private void cacheOnlinePlayers() {
        // A snapshot taken when the screen loads; players joining later appear after the next
        // reload.
        cachedOnlinePlayers = new ArrayList<>(player.method_5682().method_3760().method_14571());
        cachedOnlinePlayers.removeIf(p -> p.method_5667().equals(player.method_5667()));
    }

    private void cacheArenas() {
        if (state.getDuelType() == DuelType.ONE_V_ONE) {
            // Copied into a new list for this handler.
            cachedArenas = new ArrayList<>(BraviVo.getInstance().getArenaManager().get1v1Arenas());
        } else {
            cachedArenas = new ArrayList<>(BraviVo.getInstance().getArenaManager().get2v2Arenas());
        }
    }

    private void sendInvitation() {
        DuelManager duelManager = BraviVo.getInstance().getDuelManager();
        // The duel manager takes its server from this player; DuelSession later uses that server
        // for all of its player lookups.
        duelManager.setServer(player.method_5682());

        // Build team rocket list
        List<UUID> teamRocket = new ArrayList<>();
        // Opponents become Plasma, and the challenger goes first in Rocket, so in 2v2 they take
        // Rocket's spawn slot 1.
        List<UUID> teamPlasma = new ArrayList<>(state.getOpponentIds());

        // Add challenger + partner to team 1
        teamRocket.add(player.method_5667());
        // The partner is added only in 2v2 and only when one was chosen.
        if (state.getDuelType() == DuelType.TWO_V_TWO && state.getPartnerId() != null) {
            teamRocket.add(state.getPartnerId());
        }

        DuelInvitation invitation = duelManager.createInvitation(
            state.getDuelType(),
            state.getBestOf(),
            state.getSelectedArena(),
            player,
            teamRocket,
            teamPlasma
        );

        duelManager.sendInvitations(invitation);
        // Closing after sending also resets the state, so a new menu starts fresh.
        closeAndReset();
    }

    private void closeAndReset() {
        state.reset();
        player.method_7346();
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 playerEntity) {
        // Indexes outside the 27 menu slots are ignored, and the superclass is never called here,
        // so clicks act only through the handler map.
        if (slotIndex >= 0 && slotIndex < inventory.method_5439()) {
            Runnable handler = clickHandlers.get(slotIndex);
            if (handler != null) {
                handler.run();
                return;
            }
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        // Returns the empty-stack constant for every slot, the same value clearInventory writes.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Returns true for any player.
        return true;
    }
}
