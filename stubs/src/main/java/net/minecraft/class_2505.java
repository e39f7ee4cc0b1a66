// Stand-in for Minecraft's NbtSizeTracker (class_2505): how many bytes a read may take; the stand-in reads without a limit.
package net.minecraft;

public final class class_2505 {
    private class_2505() {}

    /** ofUnlimitedBytes */
    public static class_2505 method_53898() { return new class_2505(); }
}
