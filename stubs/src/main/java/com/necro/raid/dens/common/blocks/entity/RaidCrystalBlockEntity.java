// Stand-in for the raid mod's RaidCrystalBlockEntity: a raid crystal's boss, and the raid opened at it.
package com.necro.raid.dens.common.blocks.entity;

import com.necro.raid.dens.common.raids.RaidInstance;

import java.util.UUID;

public class RaidCrystalBlockEntity {
    private final RaidInstance.RaidBoss boss;
    private UUID raidId;

    public RaidCrystalBlockEntity(RaidInstance.RaidBoss boss) { this.boss = boss; }

    public RaidInstance.RaidBoss getBoss() { return boss; }
    public UUID getRaidId() { return raidId; }
    public void setRaidId(UUID raidId) { this.raidId = raidId; }
}
