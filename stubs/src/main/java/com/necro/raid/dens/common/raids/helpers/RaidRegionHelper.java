// Stand-in for the raid mod's RaidRegionHelper: gives each raid its own arena in the raid dimension, 512 blocks apart.
package com.necro.raid.dens.common.raids.helpers;

import com.necro.raid.dens.common.data.dimension.RaidRegion;
import net.minecraft.class_243;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class RaidRegionHelper {
    private static final Map<UUID, RaidRegion> REGIONS = new LinkedHashMap<>();
    private static int allocated;

    private RaidRegionHelper() {}

    public static RaidRegion getRegion(UUID raidId) {
        return REGIONS.computeIfAbsent(raidId, id -> {
            double x = 512 * allocated++ + 0.5;
            return new RaidRegion(new class_243(x, 64, 0.5), new class_243(x, 64, 16.5));
        });
    }
}
