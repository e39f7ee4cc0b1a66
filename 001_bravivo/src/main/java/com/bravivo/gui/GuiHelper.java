/*
 * Builds the items used as menu entries. Each static factory creates or receives an item, stores a
 * colored display name under class_9334.field_49631 and, where there is one, a list of lore lines
 * under class_9334.field_49632, then returns it. Every factory except the two createItem overloads
 * allocates a fresh item. The button factories hard-code their text and colors, while
 * createArenaItem and createReadyIndicator choose the item, name color and lore from their boolean
 * flags. No state is shared between calls.
 */
package com.bravivo.gui;

import com.mojang.authlib.GameProfile;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9290;
import net.minecraft.class_9296;
import net.minecraft.class_9334;

/**
 * Utilitaire pour créer des items avec noms et lores dynamiques
 */
public class GuiHelper {

    /**
     * Returns a new head item carrying the player's game profile and name, with no lore; the lore
     * overload below starts from this result.
     */
    public static class_1799 createPlayerHead(class_3222 player) {
        class_1799 head = new class_1799(class_1802.field_8575);

        GameProfile profile = player.method_7334();
        head.method_57379(class_9334.field_49617, new class_9296(profile));

        // The name is copied out as a plain string at call time, so an item already built keeps
        // the old text if the player's name later changes.
        head.method_57379(class_9334.field_49631,
                class_2561.method_43470(player.method_5477().getString())
                        .method_27692(class_124.field_1054));

        return head;
    }

    /**
     * Lore is added only after the base head is built, so the profile and name set by the
     * one-argument version stay as they were.
     */
    public static class_1799 createPlayerHead(class_3222 player, List<class_2561> lore) {
        class_1799 head = createPlayerHead(player);
        head.method_57379(class_9334.field_49632, new class_9290(lore));
        return head;
    }

    /**
     * Writes the name onto the item passed in and returns that same reference rather than a new
     * item, so the caller's object is the one that ends up named.
     */
    public static class_1799 createItem(class_1799 item, String name, class_124 color) {
        item.method_57379(class_9334.field_49631,
                class_2561.method_43470(name).method_27692(color));
        return item;
    }

    /**
     * Same as the three-argument version plus the lore component; both writes go to the caller's
     * item.
     */
    public static class_1799 createItem(class_1799 item, String name, class_124 color, List<class_2561> lore) {
        item.method_57379(class_9334.field_49631,
                class_2561.method_43470(name).method_27692(color));
        item.method_57379(class_9334.field_49632, new class_9290(lore));
        return item;
    }

    /**
     * The name uses method_27695 with two formatting values, where most names here pass a single
     * one to method_27692; the lore is a one-line immutable list.
     */
    public static class_1799 createCancelButton() {
        class_1799 barrier = new class_1799(class_1802.field_8077);
        barrier.method_57379(class_9334.field_49631,
                class_2561.method_43470("Cancel").method_27695(class_124.field_1061, class_124.field_1067));

        List<class_2561> lore = List.of(
                class_2561.method_43470("Click to cancel").method_27692(class_124.field_1080)
        );
        barrier.method_57379(class_9334.field_49632, new class_9290(lore));

        return barrier;
    }

    public static class_1799 createBackButton() {
        class_1799 arrow = new class_1799(class_1802.field_8107);
        arrow.method_57379(class_9334.field_49631,
                class_2561.method_43470("Back").method_27692(class_124.field_1054));

        List<class_2561> lore = List.of(
                class_2561.method_43470("Go to previous menu").method_27692(class_124.field_1080)
        );
        arrow.method_57379(class_9334.field_49632, new class_9290(lore));

        return arrow;
    }

    public static class_1799 create1v1Button() {
        class_1799 sword = new class_1799(class_1802.field_8371);
        sword.method_57379(class_9334.field_49631,
                class_2561.method_43470("1v1 Duel").method_27695(class_124.field_1060, class_124.field_1067));

        List<class_2561> lore = List.of(
                class_2561.method_43470("Challenge a player to a 1v1 battle")
                        .method_27692(class_124.field_1080)
        );
        sword.method_57379(class_9334.field_49632, new class_9290(lore));

        return sword;
    }

    /**
     * The second lore line repeats the team display names from TeamType as literals, so renaming a
     * team there does not change this button.
     */
    public static class_1799 create2v2Button() {
        class_1799 swords = new class_1799(class_1802.field_8802);
        swords.method_57379(class_9334.field_49631,
                class_2561.method_43470("2v2 Duel").method_27695(class_124.field_1075, class_124.field_1067));

        List<class_2561> lore = List.of(
                class_2561.method_43470("Team up for a 2v2 battle")
                        .method_27692(class_124.field_1080),
                class_2561.method_43470("Team Rocket vs Team Plasma")
                        .method_27692(class_124.field_1063)
        );
        swords.method_57379(class_9334.field_49632, new class_9290(lore));

        return swords;
    }

    /**
     * The three best-of buttons differ only in item, name text and lore, and all share name color
     * field_1065.
     */
    public static class_1799 createBO1Button() {
        class_1799 item = new class_1799(class_1802.field_8397);
        item.method_57379(class_9334.field_49631,
                class_2561.method_43470("Best of 1").method_27692(class_124.field_1065));

        List<class_2561> lore = List.of(
                class_2561.method_43470("Single match - winner takes all")
                        .method_27692(class_124.field_1080)
        );
        item.method_57379(class_9334.field_49632, new class_9290(lore));

        return item;
    }

    /**
     * Win counts in these lores are fixed strings that follow the majority rule n/2+1: 1 game
     * needs 1 win, 3 games need 2, and 5 games need 3.
     */
    public static class_1799 createBO3Button() {
        class_1799 item = new class_1799(class_1802.field_8695);
        item.method_57379(class_9334.field_49631,
                class_2561.method_43470("Best of 3").method_27692(class_124.field_1065));

        List<class_2561> lore = List.of(
                class_2561.method_43470("First to 2 wins")
                        .method_27692(class_124.field_1080)
        );
        item.method_57379(class_9334.field_49632, new class_9290(lore));

        return item;
    }

    public static class_1799 createBO5Button() {
        class_1799 item = new class_1799(class_1802.field_8494);
        item.method_57379(class_9334.field_49631,
                class_2561.method_43470("Best of 5").method_27692(class_124.field_1065));

        List<class_2561> lore = List.of(
                class_2561.method_43470("First to 3 wins")
                        .method_27692(class_124.field_1080)
        );
        item.method_57379(class_9334.field_49632, new class_9290(lore));

        return item;
    }

    /**
     * ready is tested before available, so an unconfigured arena always shows as "Not configured"
     * whatever its availability; for example, ready=false with available=true still takes the
     * first branch.
     */
    public static class_1799 createArenaItem(String arenaName, boolean available, boolean ready) {
        class_1799 item;
        class_124 nameColor;
        List<class_2561> lore;

        if (!ready) {
            item = new class_1799(class_1802.field_8871);
            nameColor = class_124.field_1080;
            lore = List.of(
                    class_2561.method_43470("Not configured").method_27692(class_124.field_1061)
            );
        } else if (available) {
            item = new class_1799(class_1802.field_8581);
            nameColor = class_124.field_1060;
            lore = List.of(
                    class_2561.method_43470("Available").method_27692(class_124.field_1060),
                    class_2561.method_43470("Click to select").method_27692(class_124.field_1080)
            );
        } else {
            item = new class_1799(class_1802.field_8879);
            nameColor = class_124.field_1061;
            lore = List.of(
                    class_2561.method_43470("In Use").method_27692(class_124.field_1061),
                    class_2561.method_43470("Wait for current duel to end").method_27692(class_124.field_1080)
            );
        }

        // Each branch assigns item, nameColor and lore exactly once, so these shared writes always
        // have values. The arena name is shown as given, colored field_1060 when free, field_1061
        // when in use and field_1080 when not configured.
        item.method_57379(class_9334.field_49631,
                class_2561.method_43470(arenaName).method_27692(nameColor));
        item.method_57379(class_9334.field_49632, new class_9290(lore));

        return item;
    }

    /**
     * There are only two states. Ready shows the name in field_1060 with "Ready!", and not ready
     * uses a different item, shows the name in field_1080 and adds "Waiting..." in field_1054.
     */
    public static class_1799 createReadyIndicator(String playerName, boolean ready) {
        class_1799 item;

        if (ready) {
            item = new class_1799(class_1802.field_8131);
            item.method_57379(class_9334.field_49631,
                    class_2561.method_43470(playerName).method_27692(class_124.field_1060));
            item.method_57379(class_9334.field_49632,
                    new class_9290(List.of(
                            class_2561.method_43470("Ready!").method_27692(class_124.field_1060)
                    )));
        } else {
            item = new class_1799(class_1802.field_8298);
            item.method_57379(class_9334.field_49631,
                    class_2561.method_43470(playerName).method_27692(class_124.field_1080));
            item.method_57379(class_9334.field_49632,
                    new class_9290(List.of(
                            class_2561.method_43470("Waiting...").method_27692(class_124.field_1054)
                    )));
        }

        return item;
    }

    public static class_1799 createFillerPane() {
        class_1799 pane = new class_1799(class_1802.field_8157);
        // A single-space name gives the slot a blank label; no lore is set.
        pane.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        return pane;
    }
}
