// Stand-in for Minecraft's GameMode (class_1934).
package net.minecraft;

public enum class_1934 {
    field_9215, // SURVIVAL
    field_9220, // CREATIVE
    field_9216, // ADVENTURE
    field_9219; // SPECTATOR

    /** getName */
    public String method_8381() {
        return switch (this) {
            case field_9215 -> "survival";
            case field_9220 -> "creative";
            case field_9216 -> "adventure";
            case field_9219 -> "spectator";
        };
    }
}
