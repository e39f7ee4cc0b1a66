// Stand-in for Minecraft's LoreComponent (class_9290): the lore lines of an item stack.
package net.minecraft;

import java.util.List;

public record class_9290(List<class_2561> comp_2400) {
    /** lines */
    public List<class_2561> lines() { return comp_2400; }
}
