// Stand-in for Minecraft's PlayerManager (class_3324): the players online; broadcasts print at the console.
package net.minecraft;

import standin.Out;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public void add(class_3222 player) { players.add(player); }

    public void remove(class_3222 player) { players.remove(player); }

    /** getPlayer(uuid) */
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 p : players) if (p.method_5667().equals(uuid)) return p;
        return null;
    }

    /** getPlayer(name) */
    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** getPlayerList */
    public List<class_3222> method_14571() { return new ArrayList<>(players); }

    /** getCurrentPlayerCount */
    public int method_14574() { return players.size(); }

    /** broadcast(text, overlay) */
    public void method_43514(class_2561 message, boolean overlay) {
        // The overlay flag is ignored and no player receives the text, unlike Minecraft, which
        // sends it to each online player.
        Out.line("[broadcast] " + Out.render(message));
    }
}
