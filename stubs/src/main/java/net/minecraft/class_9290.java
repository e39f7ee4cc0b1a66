// Stand-in for Minecraft's LoreComponent (class_9290): the lore lines of an item stack.
package net.minecraft;

import java.util.List;

public record class_9290(List<? extends class_2561> comp_2400) {
    /** lines */
    @SuppressWarnings("unchecked")
    public List<class_2561> lines() { return (List<class_2561>) comp_2400; }
}
