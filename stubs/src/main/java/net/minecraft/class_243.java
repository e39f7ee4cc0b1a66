// Stand-in for Minecraft's Vec3d (class_243): a position.
package net.minecraft;

public class class_243 {
    public final double field_1352; // x
    public final double field_1351; // y
    public final double field_1350; // z

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** getX */
    public double method_10216() { return field_1352; }
    /** getY */
    public double method_10214() { return field_1351; }
    /** getZ */
    public double method_10215() { return field_1350; }

    /** distanceTo */
    public double method_1022(class_243 other) {
        double dx = field_1352 - other.field_1352, dy = field_1351 - other.field_1351, dz = field_1350 - other.field_1350;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Rounds each coordinate to one decimal; Minecraft's Vec3d prints them in full.
     */
    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "(%.1f, %.1f, %.1f)", field_1352, field_1351, field_1350); }
}
