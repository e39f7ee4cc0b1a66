// Stand-in for the hunts mod's HuntInstance: one hunt of a player, its Pokémon, its difficulty and when it ends.
package com.cobblehunts;

import com.cobblehunts.utils.HuntPokemonEntry;

public class HuntInstance {
    private final HuntPokemonEntry entry;
    private final String difficulty;
    private long endTick = -1;

    public HuntInstance(HuntPokemonEntry entry, String difficulty) {
        this.entry = entry;
        this.difficulty = difficulty;
    }

    public HuntPokemonEntry getEntry() { return entry; }
    public String getDifficulty() { return difficulty; }
    public long getEndTick() { return endTick; }

    /** The hunt begins now; it lasts CobbleHunts.DURATION ticks. */
    public void start(long tick) { endTick = tick + CobbleHunts.DURATION; }
}
