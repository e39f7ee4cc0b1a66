// Stand-in for Minecraft's ServerBossBar (class_3213): a boss bar shown to some players; what they see prints one line
// when it is shown to a player and when its name changes.
package net.minecraft;

import standin.Out;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_3213 extends class_1259 {
    private final Set<class_3222> players = new LinkedHashSet<>();

    public class_3213(class_2561 name, class_1260 color, class_1261 style) { super(name, color, style); }

    private String shown() { return Out.render(name) + String.format(java.util.Locale.ROOT, " (%.0f%%)", percent * 100); }

    /** addPlayer */
    public void method_14088(class_3222 player) {
        if (players.add(player)) Out.line("[bossbar " + player.name() + "] " + shown());
    }

    /** removePlayer */
    public void method_14089(class_3222 player) { players.remove(player); }

    /** clearPlayers */
    public void method_14094() { players.clear(); }

    @Override
    public void method_5413(class_2561 newName) {
        String before = shown();
        super.method_5413(newName);
        if (!players.isEmpty() && !shown().equals(before)) {
            for (class_3222 p : players) Out.line("[bossbar " + p.name() + "] " + shown());
        }
    }
}
