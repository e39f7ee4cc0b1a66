// Stand-in for the raid mod's RaidUtils: tells whether a world is the raid dimension.
package com.necro.raid.dens.common.util;

import com.necro.raid.dens.common.dimensions.ModDimensions;
import net.minecraft.class_1937;

public final class RaidUtils {
    private RaidUtils() {}

    public static boolean isRaidDimension(class_1937 world) {
        return world != null && world.method_27983().method_29177().equals(ModDimensions.RAID_DIMENSION);
    }
}
