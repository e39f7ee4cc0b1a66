// Stand-in for the raid mod's RaidRegion: the arena of one raid in the raid dimension, where its players stand and its boss.
package com.necro.raid.dens.common.data.dimension;

import net.minecraft.class_243;

public record RaidRegion(class_243 playerPos, class_243 bossPos) {}
