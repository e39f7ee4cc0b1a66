// Stand-in for Minecraft's LivingEntity (class_1309).
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private final java.util.Map<class_1291, class_1293> effects = new java.util.LinkedHashMap<>();

    protected class_1309(class_1937 world) { super(world); }

    /** addStatusEffect: replaces an effect of the same kind */
    public boolean method_6092(class_1293 effect) {
        effects.put(effect.method_5579(), effect);
        return true;
    }

    /** removeStatusEffect */
    public boolean method_6016(class_1291 effect) { return effects.remove(effect) != null; }
}
