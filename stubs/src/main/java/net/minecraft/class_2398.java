// Stand-in for Minecraft's ParticleTypes (class_2398): the particles the code names.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11248 = new class_2400(class_2960.method_60656("firework")); // FIREWORK

    private class_2398() {}
}
