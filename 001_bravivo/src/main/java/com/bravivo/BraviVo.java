/*
 * Bootstraps the mod by creating one arena manager and one duel manager, publishing itself as a
 * static singleton, and wiring both managers to server events. Commands are registered through the
 * registration callback. Arenas are read from disk only after the server has started, so any arena
 * lookup before then sees an empty registry. Invitation cleanup runs at the end of every tick. On
 * stopping, arenas are saved first and then all duels are cancelled.
 */
package com.bravivo;

import com.bravivo.arena.ArenaManager;
import com.bravivo.command.ArenaCommand;
import com.bravivo.command.DuelCommand;
import com.bravivo.duel.DuelManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BraviVo implements ModInitializer {
    public static final String MOD_ID = "bravivo";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static BraviVo instance;
    private ArenaManager arenaManager;
    private DuelManager duelManager;

    @Override
    public void onInitialize() {
        // Set first so that command handlers and suggestion providers, which reach the managers
        // through getInstance, find this object; getInstance returns null until this line has run.
        instance = this;
        LOGGER.info("BraviVo initializing...");

        // Initialize managers
        arenaManager = new ArenaManager();
        duelManager = new DuelManager();

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            DuelCommand.register(dispatcher);
            ArenaCommand.register(dispatcher);
        });

        // Load arena config on server start
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            arenaManager.load(server);
            LOGGER.info("BraviVo loaded {} arenas", arenaManager.getArenas().size());
        });

        // Expired invitations are dropped each tick, so their players are free again
        ServerTickEvents.END_SERVER_TICK.register(server -> duelManager.cleanupExpiredInvitations());

        // Save arena config on server stop
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            arenaManager.save();
            duelManager.cancelAllDuels();
            LOGGER.info("BraviVo saved and cleaned up");
        });

        LOGGER.info("BraviVo initialized!");
    }

    public static BraviVo getInstance() {
        return instance;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public DuelManager getDuelManager() {
        return duelManager;
    }
}
