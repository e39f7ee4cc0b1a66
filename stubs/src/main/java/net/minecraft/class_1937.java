// Stand-in for Minecraft's World (class_1937): a dimension holding entities; no blocks or chunks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1937 {
    protected final class_5321<class_1937> registryKey;
    protected final List<class_1297> entities = new ArrayList<>();

    protected class_1937(class_5321<class_1937> registryKey) { this.registryKey = registryKey; }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return registryKey; }

    /** spawnEntity */
    public boolean method_8649(class_1297 entity) {
        entity.setWorld(this);
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    public void removeEntity(class_1297 entity) { entities.remove(entity); }

    @Override
    public String toString() { return registryKey.method_29177().toString(); }
}
