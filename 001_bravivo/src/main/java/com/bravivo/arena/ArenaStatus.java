/*
 * Two arena states, each mapped to a fixed translation key for display.
 */
package com.bravivo.arena;

public enum ArenaStatus {
    AVAILABLE,
    IN_USE;

    public String getTranslationKey() {
        return switch (this) {
            case AVAILABLE -> "bravivo.gui.arena.available";
            case IN_USE -> "bravivo.gui.arena.in_use";
        };
    }
}
