// Stand-in for the raid mod's ModDimensions: the raid dimension, a world of the stand-in server.
package com.necro.raid.dens.common.dimensions;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class ModDimensions {
    public static final class_2960 RAID_DIMENSION = class_2960.method_60655("cobblemonraiddens", "raid_dimension");

    private ModDimensions() {}

    /** The raid dimension's world, added to the server the first time it is asked for, as the mod's datapack would. */
    public static class_3218 getRaidDimension(MinecraftServer server) { return server.addWorld(RAID_DIMENSION); }
}
