// Stand-in for Minecraft's StatusEffects (class_1294): the effects the code names.
package net.minecraft;

public final class class_1294 {
    public static final class_1291 field_5922 = new class_1291(class_2960.method_60656("saturation")); // SATURATION

    private class_1294() {}
}
