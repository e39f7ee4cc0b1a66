/*
 * Client entry point, marked for the client environment only; its initializer does nothing, so all
 * reward logic runs on the server.
 */
package fr.zalmevio.pokedexrewards;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side initialization for Pokedex Rewards Mod
 */
@Environment(EnvType.CLIENT)
public class PokedexRewardsClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
    }
}
