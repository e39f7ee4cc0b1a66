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

    /** getOtherEntities: the entities inside the box that pass the test, the excepted one left out */
    public List<class_1297> method_8333(class_1297 except, class_238 box, java.util.function.Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (e != except && box.method_1008(e.x, e.y, e.z) && predicate.test(e)) found.add(e);
        }
        return found;
    }

    /** getChunk: the stand-in world has no chunks; its entities are always loaded */
    public void method_8497(int chunkX, int chunkZ) {}

    /** playSound: prints one line */
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        standin.Out.line("[sound] " + sound + " at " + pos + " in " + this);
    }

    @Override
    public String toString() { return registryKey.method_29177().toString(); }
}
