// Stand-in for Cobblemon's NPCEntity: a trainer standing in the world, with its NPC class and its party.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.npc.NPCClass;
import com.cobblemon.mod.common.api.storage.party.NPCPartyStore;
import net.minecraft.class_1308;
import net.minecraft.class_1937;

public class NPCEntity extends class_1308 {
    private NPCClass npc;
    private NPCPartyStore party;
    private boolean invulnerable;
    private boolean movable = true;

    public NPCEntity(class_1937 world) { super(world); }

    public NPCClass getNpc() { return npc; }
    public void setNpc(NPCClass npc) { this.npc = npc; }
    public NPCPartyStore getParty() { return party; }
    public void setParty(NPCPartyStore party) { this.party = party; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setMovable(boolean movable) { this.movable = movable; }
}
