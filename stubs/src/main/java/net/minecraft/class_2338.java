// Stand-in for Minecraft's BlockPos (class_2338): a block position.
package net.minecraft;

public class class_2338 {
    private final int x;
    private final int y;
    private final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** ofFloored */
    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */
    public int method_10263() { return x; }
    /** getY */
    public int method_10264() { return y; }
    /** getZ */
    public int method_10260() { return z; }

    @Override
    public boolean equals(Object o) { return o instanceof class_2338 b && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return (x * 31 + y) * 31 + z; }

    /**
     * Prints "x, y, z", unlike Minecraft's BlockPos, whose toString names each field.
     */
    @Override
    public String toString() { return x + ", " + y + ", " + z; }
}
