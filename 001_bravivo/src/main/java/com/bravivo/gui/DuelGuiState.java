/*
 * Holds one player's choices while they build a duel challenge in the menus: format, partner,
 * opponents, best-of, arena and the screen being shown. reset empties every choice and returns to
 * MAIN_MENU, clearing the same opponent list object rather than replacing it.
 */
package com.bravivo.gui;

import com.bravivo.arena.Arena;
import com.bravivo.duel.BestOf;
import com.bravivo.duel.DuelType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DuelGuiState {

    private DuelType duelType;
    private UUID partnerId;
    private List<UUID> opponentIds;
    private BestOf bestOf;
    private Arena selectedArena;
    private GuiType currentGui;

    public enum GuiType {
        MAIN_MENU,
        PARTNER_SELECT,
        OPPONENT_SELECT,
        BEST_OF_SELECT,
        ARENA_SELECT,
        READY_CHECK
    }

    public DuelGuiState() {
        this.opponentIds = new ArrayList<>();
        this.currentGui = GuiType.MAIN_MENU;
    }

    public void reset() {
        this.duelType = null;
        this.partnerId = null;
        this.opponentIds.clear();
        this.bestOf = null;
        this.selectedArena = null;
        this.currentGui = GuiType.MAIN_MENU;
    }

    public DuelType getDuelType() { return duelType; }
    public void setDuelType(DuelType duelType) { this.duelType = duelType; }

    public UUID getPartnerId() { return partnerId; }
    public void setPartnerId(UUID partnerId) { this.partnerId = partnerId; }

    /**
     * Returns the live list, so callers see later changes made by addOpponent and removeOpponent.
     */
    public List<UUID> getOpponentIds() { return opponentIds; }
    public void addOpponent(UUID opponentId) {
        // A repeated id is ignored, so each opponent appears once.
        if (!opponentIds.contains(opponentId)) {
            opponentIds.add(opponentId);
        }
    }
    public void removeOpponent(UUID opponentId) { opponentIds.remove(opponentId); }

    public BestOf getBestOf() { return bestOf; }
    public void setBestOf(BestOf bestOf) { this.bestOf = bestOf; }

    public Arena getSelectedArena() { return selectedArena; }
    public void setSelectedArena(Arena selectedArena) { this.selectedArena = selectedArena; }

    public GuiType getCurrentGui() { return currentGui; }
    public void setCurrentGui(GuiType currentGui) { this.currentGui = currentGui; }

    public int getRequiredOpponents() {
        // Any type other than TWO_V_TWO, including an unset null type, needs one opponent.
        return duelType == DuelType.TWO_V_TWO ? 2 : 1;
    }

    public boolean hasEnoughOpponents() {
        // Uses >=, so reaching the required count is enough, e.g. 2 of 2 in a 2v2.
        return opponentIds.size() >= getRequiredOpponents();
    }
}
