// Stand-in for Minecraft's SoundEvents (class_3417): the sounds the code names.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_15195 = new class_3414(class_2960.method_60656("ui.toast.challenge_complete")); // UI_TOAST_CHALLENGE_COMPLETE

    private class_3417() {}
}
