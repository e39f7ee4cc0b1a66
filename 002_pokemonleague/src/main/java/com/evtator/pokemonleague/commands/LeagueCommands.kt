/*
 * Registers the /league, /ligue, /menu, /badges, /gym, /arene and /duel command trees on a
 * Brigadier dispatcher and routes each executable node to one private handler in this object.
 * Handlers read their arguments from the CommandContext and hand the real work to the league, gym,
 * duel, spectator, profile and config managers. Most handlers turn the managers' Boolean answers
 * into Brigadier's integer result, 1 for success and 0 for a refusal. Spawn, lobby and HUD
 * positions are taken from the sender's current world key and coordinates at the moment the
 * command runs. The two alias roots redirect to nodes already in the dispatcher, so register must
 * add league and gym before ligue and arene.
 */
package com.evtator.pokemonleague.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import com.evtator.pokemonleague.PokemonLeagueMod
import com.evtator.pokemonleague.config.ConfigManager
import com.evtator.pokemonleague.config.LeagueConfig
import com.evtator.pokemonleague.config.Position
import com.evtator.pokemonleague.duel.DuelConfig
import com.evtator.pokemonleague.duel.DuelGUI
import com.evtator.pokemonleague.duel.DuelHudPosition
import com.evtator.pokemonleague.duel.DuelManager
import com.evtator.pokemonleague.duel.DuelMode
import com.evtator.pokemonleague.duel.DuelSpectatorManager
import com.evtator.pokemonleague.gui.LeagueChestMenu
import com.evtator.pokemonleague.gym.GymChestMenu
import com.evtator.pokemonleague.gym.GymConfig
import com.evtator.pokemonleague.gym.GymHUD
import com.evtator.pokemonleague.gym.GymManager
import com.evtator.pokemonleague.hud.LeagueHUD
import com.evtator.pokemonleague.league.LeagueManager
import com.evtator.pokemonleague.menu.GlobalMenuGUI
import com.evtator.pokemonleague.profile.PlayerProfileManager
import com.evtator.pokemonleague.spectator.LeagueSpectatorManager
import com.evtator.pokemonleague.stats.PlayerStatsManager
import com.evtator.pokemonleague.util.Messages
import net.minecraft.class_1297
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_238
import net.minecraft.class_2561
import net.minecraft.class_8113

/**
 * Holds no fields, so any state these commands read or change lives in the managers and config
 * objects they call, not here.
 */
object LeagueCommands {
    /**
     * The trees are built in a fixed order because dispatcher.root.getChild only finds nodes that
     * were already registered. Adding ligue before league, or arene before gym, would make
     * getChild return null for the redirect target.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // Bare /league and /league menu both open LeagueChestMenu. Brigadier checks a node's
        // requires predicate before it looks at the node's children, so the method_9259(2) check
        // on admin covers every admin subcommand below it. The stage argument is integer(1, 7), so
        // the parser rejects input such as 0 or 8 before setPlayerSpawn or setNpcSpawn runs.
        dispatcher.register(
            class_2170.method_9247("league")
                .executes { ctx -> openMenu(ctx) }
                .then(class_2170.method_9247("start")
                    .requires { it.method_9259(0) }
                    .executes { ctx -> startLeague(ctx) }
                )
                .then(class_2170.method_9247("quit")
                    .requires { it.method_9259(0) }
                    .executes { ctx -> quitLeague(ctx) }
                )
                .then(class_2170.method_9247("status")
                    .requires { it.method_9259(0) }
                    .executes { ctx -> leagueStatus(ctx) }
                )
                .then(class_2170.method_9247("spectate")
                    .requires { it.method_9259(0) }
                    .executes { ctx -> spectateLeague(ctx) }
                )
                .then(class_2170.method_9247("stopspectate")
                    .requires { it.method_9259(0) }
                    .executes { ctx -> stopSpectating(ctx) }
                )
                .then(class_2170.method_9247("admin")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9247("reload")
                        .executes { ctx -> reloadConfig(ctx) }
                    )
                    .then(class_2170.method_9247("setspawn")
                        .then(class_2170.method_9247("player")
                            .then(class_2170.method_9244("stage", IntegerArgumentType.integer(1, 7))
                                .executes { ctx -> setPlayerSpawn(ctx) }
                            )
                        )
                        .then(class_2170.method_9247("npc")
                            .then(class_2170.method_9244("stage", IntegerArgumentType.integer(1, 7))
                                .executes { ctx -> setNpcSpawn(ctx) }
                            )
                        )
                    )
                    .then(class_2170.method_9247("setlobby")
                        .executes { ctx -> setLobbySpawn(ctx) }
                    )
                    .then(class_2170.method_9247("forceend")
                        .executes { ctx -> forceEndSession(ctx) }
                    )
                    .then(class_2170.method_9247("sethud")
                        .executes { ctx -> setHUDPosition(ctx) }
                    )
                    .then(class_2170.method_9247("removehud")
                        .executes { ctx -> removeHUD(ctx) }
                    )
                    .then(class_2170.method_9247("saveall")
                        .executes { ctx -> saveAllData(ctx) }
                    )
                    .then(class_2170.method_9247("configinfo")
                        .executes { ctx -> showConfigInfo(ctx) }
                    )
                )
                .then(class_2170.method_9247("menu")
                    .requires { it.method_9259(0) }
                    .executes { ctx -> openChestMenu(ctx) }
                )
        )

        // Alias français
        dispatcher.register(
            class_2170.method_9247("ligue")
                .executes { ctx -> openMenu(ctx) }
                .redirect(dispatcher.root.getChild("league"))
        )

        // /menu opens the global menu and /menu badges goes straight to the badges screen. The
        // badges child has no requires of its own, so it is reachable whenever the parent's
        // method_9259(0) check passes.
        dispatcher.register(
            class_2170.method_9247("menu")
                .requires { it.method_9259(0) }
                .executes { ctx -> openGlobalMenu(ctx) }
                .then(class_2170.method_9247("badges")
                    .executes { ctx -> openBadgesMenu(ctx) }
                )
        )

        // Top-level shortcut onto the same openBadgesMenu handler that /menu badges uses.
        dispatcher.register(
            class_2170.method_9247("badges")
                .requires { it.method_9259(0) }
                .executes { ctx -> openBadgesMenu(ctx) }
        )

        // /gym commands
        dispatcher.register(
            class_2170.method_9247("gym")
                .requires { it.method_9259(0) }
                .then(class_2170.method_9247("quit")
                    .executes { ctx -> quitGym(ctx) }
                )
                .then(class_2170.method_9247("status")
                    .executes { ctx -> gymStatus(ctx) }
                )
                .then(class_2170.method_9247("admin")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9247("menu")
                        .then(class_2170.method_9244("gymId", StringArgumentType.word())
                            .suggests { _, builder ->
                                val config = GymManager.getGymConfig()
                                // The suggestion list is rebuilt from GymManager.getGymConfig()
                                // each time completions are requested, so it follows whatever gym
                                // config GymManager returns at that moment, with no need to
                                // register again. Suggestions are hints only:
                                // StringArgumentType.word() accepts any single word, and the
                                // handlers check the id themselves.
                                config.gyms.forEach { builder.suggest(it.gymId) }
                                // buildFuture gives Brigadier a Suggestions future that is already
                                // complete, so nothing here runs asynchronously.
                                builder.buildFuture()
                            }
                            .executes { ctx -> openGymMenu(ctx) }
                        )
                    )
                    .then(class_2170.method_9247("start")
                        .then(class_2170.method_9244("gymId", StringArgumentType.word())
                            .suggests { _, builder ->
                                val config = GymManager.getGymConfig()
                                // Same provider as the menu branch. adminStartGym still checks the
                                // typed id against config.getGym before it starts anything.
                                config.gyms.forEach { builder.suggest(it.gymId) }
                                builder.buildFuture()
                            }
                            .executes { ctx -> adminStartGym(ctx) }
                        )
                    )
                    .then(class_2170.method_9247("reload")
                        .executes { ctx -> reloadGymConfig(ctx) }
                    )
                    .then(class_2170.method_9247("setspawn")
                        .then(class_2170.method_9244("gymId", StringArgumentType.word())
                            .suggests { _, builder ->
                                val config = GymManager.getGymConfig()
                                // Here gymId comes before the player/npc literal, so the syntax is
                                // /gym admin setspawn <gymId> player|npc. Both handlers read the
                                // same gymId argument.
                                config.gyms.forEach { builder.suggest(it.gymId) }
                                builder.buildFuture()
                            }
                            .then(class_2170.method_9247("player")
                                .executes { ctx -> setGymPlayerSpawn(ctx) }
                            )
                            .then(class_2170.method_9247("npc")
                                .executes { ctx -> setGymNpcSpawn(ctx) }
                            )
                        )
                    )
                    .then(class_2170.method_9247("setlobby")
                        .then(class_2170.method_9244("gymId", StringArgumentType.word())
                            .suggests { _, builder ->
                                val config = GymManager.getGymConfig()
                                // setlobby, sethud and removehud take only the gym id. An id that
                                // is not in the config is caught when GymManager's setter returns
                                // false, not by this provider.
                                config.gyms.forEach { builder.suggest(it.gymId) }
                                builder.buildFuture()
                            }
                            .executes { ctx -> setGymLobby(ctx) }
                        )
                    )
                    .then(class_2170.method_9247("sethud")
                        .then(class_2170.method_9244("gymId", StringArgumentType.word())
                            .suggests { _, builder ->
                                val config = GymManager.getGymConfig()
                                config.gyms.forEach { builder.suggest(it.gymId) }
                                builder.buildFuture()
                            }
                            .executes { ctx -> setGymHUD(ctx) }
                        )
                    )
                    .then(class_2170.method_9247("removehud")
                        .then(class_2170.method_9244("gymId", StringArgumentType.word())
                            .suggests { _, builder ->
                                val config = GymManager.getGymConfig()
                                // Every configured gym id is offered, including gyms that have no
                                // HUD set. removeGymHUD reports any false result from removeHud
                                // with the not-found message.
                                config.gyms.forEach { builder.suggest(it.gymId) }
                                builder.buildFuture()
                            }
                            .executes { ctx -> removeGymHUD(ctx) }
                        )
                    )
                    .then(class_2170.method_9247("cleandisplays")
                        .executes { ctx -> cleanDisplays(ctx, 50.0) }
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 200))
                            .executes { ctx -> cleanDisplays(ctx, IntegerArgumentType.getInteger(ctx, "radius").toDouble()) }
                        )
                    )
                    .then(class_2170.method_9247("givebadge")
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                            .then(class_2170.method_9244("badgeId", StringArgumentType.word())
                                .suggests { _, builder ->
                                    listOf(
                                        "rock_badge", "cascade_badge", "thunder_badge",
                                        "rainbow_badge", "marsh_badge"
                                    ).forEach { builder.suggest(it) }
                                    // The five badge ids are a fixed list and are not read from
                                    // any config. Because badgeId is a word argument, other ids
                                    // can still be typed, and PlayerProfileManager.awardBadge
                                    // decides whether they are accepted.
                                    builder.buildFuture()
                                }
                                .executes { ctx -> giveBadge(ctx) }
                            )
                        )
                    )
                    .then(class_2170.method_9247("resetbadges")
                        .then(class_2170.method_9244("target", class_2186.method_9305())
                            .executes { ctx -> resetBadges(ctx) }
                        )
                    )
                    .then(class_2170.method_9247("forceend")
                        .executes { ctx -> forceEndGym(ctx) }
                    )
                )
        )

        // Alias français pour /gym
        dispatcher.register(
            class_2170.method_9247("arene")
                .redirect(dispatcher.root.getChild("gym"))
        )

        // /duel commands
        dispatcher.register(
            class_2170.method_9247("duel")
                .requires { it.method_9259(0) }
                .executes { ctx -> openDuelMenu(ctx) }
                .then(class_2170.method_9247("accept")
                    .then(class_2170.method_9244("invitationId", StringArgumentType.string())
                        .executes { ctx -> acceptDuelInvitation(ctx) }
                    )
                )
                .then(class_2170.method_9247("decline")
                    .then(class_2170.method_9244("invitationId", StringArgumentType.string())
                        .executes { ctx -> declineDuelInvitation(ctx) }
                    )
                )
                .then(class_2170.method_9247("quit")
                    .executes { ctx -> quitDuel(ctx) }
                )
                .then(class_2170.method_9247("status")
                    .executes { ctx -> duelStatus(ctx) }
                )
                .then(class_2170.method_9247("stats")
                    .executes { ctx -> duelStats(ctx) }
                )
                .then(class_2170.method_9247("leaderboard")
                    .executes { ctx -> duelLeaderboard(ctx) }
                )
                .then(class_2170.method_9247("spectate")
                    .executes { ctx -> duelSpectate(ctx) }
                )
                .then(class_2170.method_9247("stopspectate")
                    .executes { ctx -> duelStopSpectate(ctx) }
                )
                .then(class_2170.method_9247("admin")
                    .requires { it.method_9259(2) }
                    .then(class_2170.method_9247("reload")
                        .executes { ctx -> reloadDuelConfig(ctx) }
                    )
                    .then(class_2170.method_9247("forceend")
                        .executes { ctx -> forceEndDuel(ctx) }
                    )
                    .then(class_2170.method_9247("sethud")
                        .executes { ctx -> setDuelHUD(ctx) }
                    )
                )
        )

        // Logged once every root, the aliases included, has been handed to the dispatcher.
        PokemonLeagueMod.LOGGER.info("League, Gym and Duel commands registered")
    }

    /**
     * Runs for /league and /ligue with no subcommand. It behaves the same as openChestMenu, which
     * serves the separate /league menu node.
     */
    private fun openMenu(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        LeagueChestMenu.openMenu(player)
        return 1
    }

    /**
     * Handler for /league menu. It does exactly what openMenu does.
     */
    private fun openChestMenu(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        LeagueChestMenu.openMenu(player)
        return 1
    }

    /**
     * The result depends only on LeagueManager.startSession. Nothing is sent here when it returns
     * false, so any explanation of a refusal has to come from the manager.
     */
    private fun startLeague(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        return if (LeagueManager.startSession(player)) 1 else 0
    }

    private fun quitLeague(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Checked before quitSession, so a sender with no league session gets this message and
        // result 0 and quitSession is never called for them.
        if (!LeagueManager.isPlayerActive(player.method_5667())) {
            player.method_43496(class_2561.method_43470("You are not currently in the league."))
            return 0
        }

        LeagueManager.quitSession(player)
        return 1
    }

    private fun leagueStatus(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // Reports the single active league session, not the caller's own, so any player can see
        // who is in the league. With no session, Messages.status receives false, a null name and
        // stage 0.
        val session = LeagueManager.getActiveSession()

        Messages.status(
            player,
            session != null,
            session?.playerName,
            session?.currentStage ?: 0
        )
        return 1
    }

    private fun spectateLeague(ctx: CommandContext<class_2168>): Int {
        // The checks run in order. A league participant is refused first, then someone who is
        // already spectating. Only after both pass does addSpectator run.
        val player = ctx.source.method_9207()

        // Vérifier si le joueur est participant de la ligue
        if (LeagueManager.isPlayerActive(player.method_5667())) {
            player.method_43496(class_2561.method_43470("You cannot spectate while in the league!"))
            return 0
        }

        // Vérifier si déjà en spectate
        if (LeagueSpectatorManager.isSpectating(player)) {
            player.method_43496(class_2561.method_43470("You are already spectating!"))
            return 0
        }

        // Nothing is sent here when addSpectator returns false, so the result is 0 with whatever
        // feedback the spectator manager gives.
        return if (LeagueSpectatorManager.addSpectator(player)) 1 else 0
    }

    private fun stopSpectating(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Without this check removeSpectator would be called for a non-spectator. Instead the
        // sender gets a message and result 0.
        if (!LeagueSpectatorManager.isSpectating(player)) {
            player.method_43496(class_2561.method_43470("You are not spectating."))
            return 0
        }

        LeagueSpectatorManager.removeSpectator(player)
        return 1
    }

    private fun reloadConfig(ctx: CommandContext<class_2168>): Int {
        // Nothing here checks whether the reload worked. The handler returns 1 and sends the
        // reload message whenever reloadConfig returns without throwing.
        val player = ctx.source.method_9207()
        PokemonLeagueMod.reloadConfig()
        Messages.adminReload(player)
        return 1
    }

    private fun setPlayerSpawn(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // stage is already limited to 1..7 by the argument type, so it needs no range check here.
        val stage = IntegerArgumentType.getInteger(ctx, "stage")

        // The Position stores the world key as a string together with x, y, z, yaw and pitch. The
        // saved facing is therefore whatever direction the admin is looking when the command runs.
        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        // The false branch covers only a stage inside 1..7 that setPlayerSpawnPosition refuses.
        // That message goes through Messages.adminError, while success uses adminSetSpawn with the
        // label "joueur".
        return if (LeagueManager.setPlayerSpawnPosition(stage, currentPosition)) {
            Messages.adminSetSpawn(player, stage, "joueur")
            1
        } else {
            Messages.adminError(player, "Erreur: etage invalide ($stage)")
            0
        }
    }

    private fun setNpcSpawn(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // Same capture as setPlayerSpawn. Only the setter called and the "NPC" label given to
        // adminSetSpawn differ.
        val stage = IntegerArgumentType.getInteger(ctx, "stage")

        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        return if (LeagueManager.setNpcSpawnPosition(stage, currentPosition)) {
            Messages.adminSetSpawn(player, stage, "NPC")
            1
        } else {
            Messages.adminError(player, "Erreur: etage invalide ($stage)")
            0
        }
    }

    private fun setLobbySpawn(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // yaw and pitch are not passed, so the lobby Position takes the default values that
        // Position declares for those two fields.
        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321()
        )

        // copy changes only spawnPosition and keeps every other field of the current config. The
        // new config is saved first, and PokemonLeagueMod.reloadConfig() is called after that.
        val updatedConfig = PokemonLeagueMod.config.copy(spawnPosition = currentPosition)
        LeagueConfig.save(updatedConfig)
        PokemonLeagueMod.reloadConfig()

        // Success feedback for admin changes in this object passes true as the second argument,
        // while informational lines pass false and failures go through method_9213.
        ctx.source.method_9226({ class_2561.method_43470("Lobby spawn position set!") }, true)
        return 1
    }

    private fun forceEndSession(ctx: CommandContext<class_2168>): Int {
        // Works on the active session rather than on the caller, so an admin can end another
        // player's league run.
        val session = LeagueManager.getActiveSession()
        if (session == null) {
            ctx.source.method_9213(class_2561.method_43470("No active league session."))
            return 0
        }

        // Find the player if they're online
        val player = ctx.source.method_9211().method_3760().method_14602(session.playerId)
        if (player != null) {
            LeagueManager.handlePlayerDisconnect(player)
        }

        // End all spectators
        LeagueSpectatorManager.endAllSpectators()

        ctx.source.method_9226(
            { class_2561.method_43470("League session for ${session.playerName} has been force-ended.") },
            true
        )
        return 1
    }

    private fun setHUDPosition(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Only LeagueHUD.setHUDPosition is called. Unlike removeHUD and setLobbySpawn, this
        // handler saves no config itself.
        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        LeagueHUD.setHUDPosition(currentPosition)
        player.method_43496(class_2561.method_43470("HUD position definie!"))
        return 1
    }

    private fun removeHUD(ctx: CommandContext<class_2168>): Int {
        // The HUD is removed first, and then hudPosition is cleared in a copied config that is
        // saved and reloaded. cleanDisplays re-creates the league HUD only from
        // PokemonLeagueMod.config.hudPosition, so this null is what keeps the HUD from coming back
        // there.
        LeagueHUD.removeHUD()

        // Update config
        val updatedConfig = PokemonLeagueMod.config.copy(hudPosition = null)
        LeagueConfig.save(updatedConfig)
        PokemonLeagueMod.reloadConfig()

        ctx.source.method_9226({ class_2561.method_43470("HUD supprime.") }, true)
        return 1
    }

    /**
     * Sauvegarde toutes les données (admin)
     */
    private fun saveAllData(ctx: CommandContext<class_2168>): Int {
        // The four stores are written one after another with nothing catching errors, so an
        // exception from one save stops the saves after it. GymConfig and LeagueConfig are written
        // from the configs currently held in memory.
        PlayerStatsManager.save()
        PlayerProfileManager.save()
        GymConfig.save(GymManager.getGymConfig())
        LeagueConfig.save(PokemonLeagueMod.config)

        ctx.source.method_9226({ class_2561.method_43470("Toutes les donnees ont ete sauvegardees!") }, true)
        return 1
    }

    /**
     * Affiche les informations de configuration (admin)
     */
    private fun showConfigInfo(ctx: CommandContext<class_2168>): Int {
        // Sends a block of lines, each with false as the second argument: a header, the absolute
        // config directory, one line per name from listConfigFiles, and three counts.
        val configDir = ConfigManager.getConfigDirectory()

        ctx.source.method_9226({
            class_2561.method_43470("=== Configuration Pokemon League ===")
                .method_27694 { it.method_36139(0xFFAA00).method_10982(true) }
        }, false)

        ctx.source.method_9226({
            class_2561.method_43470("Dossier: ${configDir.absolutePath}")
                .method_27694 { it.method_36139(0xAAAAAA) }
        }, false)

        // Empty text lines serve as spacers between the sections of the listing.
        ctx.source.method_9226({ class_2561.method_43470("") }, false)
        ctx.source.method_9226({
            class_2561.method_43470("Fichiers de configuration:")
                .method_27694 { it.method_36139(0xFFFF55) }
        }, false)

        ConfigManager.listConfigFiles().forEach { file ->
            ctx.source.method_9226({
                class_2561.method_43470("  - $file")
                    .method_27694 { it.method_36139(0xFFFFFF) }
            }, false)
        }

        ctx.source.method_9226({ class_2561.method_43470("") }, false)
        ctx.source.method_9226({
            class_2561.method_43470("Statistiques:")
                .method_27694 { it.method_36139(0xFFFF55) }
        }, false)

        ctx.source.method_9226({
            // The profile count is getAllProfiles().size. The gym and stage counts that follow are
            // the sizes of the gyms and stages lists in the configs currently loaded.
            class_2561.method_43470("  - ${PlayerProfileManager.getAllProfiles().size} profils joueurs")
                .method_27694 { it.method_36139(0xFFFFFF) }
        }, false)

        ctx.source.method_9226({
            class_2561.method_43470("  - ${GymManager.getGymConfig().gyms.size} arenes configurees")
                .method_27694 { it.method_36139(0xFFFFFF) }
        }, false)

        ctx.source.method_9226({
            class_2561.method_43470("  - ${PokemonLeagueMod.config.stages.size} etages de ligue")
                .method_27694 { it.method_36139(0xFFFFFF) }
        }, false)

        return 1
    }

    /**
     * Ouvre le menu global
     */
    private fun openGlobalMenu(ctx: CommandContext<class_2168>): Int {
        // Handler for bare /menu. It opens the main screen of GlobalMenuGUI for the sender.
        val player = ctx.source.method_9207()
        GlobalMenuGUI.openMainMenu(player)
        return 1
    }

    /**
     * Ouvre directement au menu des badges
     */
    private fun openBadgesMenu(ctx: CommandContext<class_2168>): Int {
        // Shared by /menu badges and /badges, so both reach the same screen.
        val player = ctx.source.method_9207()
        GlobalMenuGUI.openBadgesMenu(player)
        return 1
    }

    // ==================== GYM COMMANDS ====================

    /**
     * Ouvre le menu chest d'une arène (admin uniquement)
     */
    private fun openGymMenu(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val gymId = StringArgumentType.getString(ctx, "gymId")

        // Verifier que l'arene existe
        val config = GymManager.getGymConfig()
        // The id is checked before GymChestMenu opens. On a miss, the sender gets an error plus
        // the configured ids joined with ", ", for example "Arenes disponibles: gym1, gym2". With
        // no gyms configured, nothing follows the colon.
        val gym = config.getGym(gymId)
        if (gym == null) {
            player.method_43496(
                class_2561.method_43470("Arene '$gymId' introuvable!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            player.method_43496(
                class_2561.method_43470("Arenes disponibles: ${GymManager.getGymConfig().gyms.joinToString { it.gymId }}")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
            return 0
        }

        GymChestMenu.openMenu(player, gymId)
        return 1
    }

    /**
     * Quitter le defi d'arene en cours
     */
    private fun quitGym(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // This mirrors quitLeague. Without an active gym session the sender is told so and
        // quitSession is not called.
        if (!GymManager.isPlayerActive(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous n'etes pas dans une arene.")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        GymManager.quitSession(player)
        return 1
    }

    /**
     * Voir le statut des sessions d'arènes
     */
    private fun gymStatus(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // Lists every active gym session, not just the caller's. Entries are destructured as (key,
        // session) and the key is not used. The phase is always shown out of a fixed 4, for
        // example "Phase 2/4".
        val sessions = GymManager.getAllActiveSessions()

        if (sessions.isEmpty()) {
            player.method_43496(
                class_2561.method_43470("Aucune arene en cours.")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
        } else {
            player.method_43496(
                class_2561.method_43470("${sessions.size} arene(s) en cours:")
                    .method_27694 { it.method_36139(0xFFAA00) }
            )
            sessions.forEach { (_, session) ->
                player.method_43496(
                    class_2561.method_43470("  ${session.gymData.gymName}: ${session.playerName} (Phase ${session.currentPhase}/4)")
                        .method_27694 { it.method_36139(0xFFFF55) }
                )
            }
        }
        return 1
    }

    /**
     * Demarrer une arene en tant qu'admin
     */
    private fun adminStartGym(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val gymId = StringArgumentType.getString(ctx, "gymId")

        // Verifier que l'arene existe
        val config = GymManager.getGymConfig()
        // The id is checked here so that a wrong id gets an error through method_9213. The actual
        // start and its success are left to startGymChallenge.
        val gym = config.getGym(gymId)
        if (gym == null) {
            ctx.source.method_9213(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return 0
        }

        return if (GymManager.startGymChallenge(player, gymId)) 1 else 0
    }

    /**
     * Recharger la config des arènes
     */
    private fun reloadGymConfig(ctx: CommandContext<class_2168>): Int {
        // Feedback is sent after reloadConfig returns. Nothing here checks what the reload loaded.
        GymManager.reloadConfig()
        ctx.source.method_9226({ class_2561.method_43470("Configuration des arenes rechargee!") }, true)
        return 1
    }

    /**
     * Définir la position du lobby pour une arène
     */
    private fun setGymLobby(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val gymId = StringArgumentType.getString(ctx, "gymId")

        // Unlike the league lobby, the gym lobby keeps yaw and pitch. The same capture is repeated
        // in the three gym position handlers below.
        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        // setLobbyPosition returning false is reported as an unknown gym, the only failure this
        // handler tells apart.
        if (GymManager.setLobbyPosition(gymId, currentPosition)) {
            ctx.source.method_9226({ class_2561.method_43470("Position lobby definie pour l'arene '$gymId'!") }, true)
            return 1
        } else {
            ctx.source.method_9213(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return 0
        }
    }

    /**
     * Définir la position de spawn du joueur pour une arène
     */
    private fun setGymPlayerSpawn(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val gymId = StringArgumentType.getString(ctx, "gymId")

        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        // The player spawn follows the lobby pattern: capture, call the GymManager setter, and
        // treat false as an unknown gym id.
        if (GymManager.setPlayerSpawnPosition(gymId, currentPosition)) {
            ctx.source.method_9226({ class_2561.method_43470("Position joueur definie pour l'arene '$gymId'!") }, true)
            return 1
        } else {
            ctx.source.method_9213(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return 0
        }
    }

    /**
     * Définir la position de spawn du PNJ pour une arène
     */
    private fun setGymNpcSpawn(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val gymId = StringArgumentType.getString(ctx, "gymId")

        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        // The NPC spawn uses the same capture and failure handling as the player spawn, calling
        // setNpcSpawnPosition instead.
        if (GymManager.setNpcSpawnPosition(gymId, currentPosition)) {
            ctx.source.method_9226({ class_2561.method_43470("Position NPC definie pour l'arene '$gymId'!") }, true)
            return 1
        } else {
            ctx.source.method_9213(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return 0
        }
    }

    /**
     * Définir la position du HUD pour une arène
     */
    private fun setGymHUD(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val gymId = StringArgumentType.getString(ctx, "gymId")

        val currentPosition = Position(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321(),
            yaw = player.method_36454(),
            pitch = player.method_36455()
        )

        // The HUD position goes to GymManager.setHudPosition. Any false result is reported as the
        // not-found message, whatever the cause in GymManager.
        if (GymManager.setHudPosition(gymId, currentPosition)) {
            ctx.source.method_9226({ class_2561.method_43470("HUD defini pour l'arene '$gymId'!") }, true)
            return 1
        } else {
            ctx.source.method_9213(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return 0
        }
    }

    /**
     * Supprimer le HUD d'une arène
     */
    private fun removeGymHUD(ctx: CommandContext<class_2168>): Int {
        // Needs no sender position. Only the id is passed, and removeHud's Boolean picks the
        // message.
        val gymId = StringArgumentType.getString(ctx, "gymId")

        if (GymManager.removeHud(gymId)) {
            ctx.source.method_9226({ class_2561.method_43470("HUD supprime pour l'arene '$gymId'!") }, true)
            return 1
        } else {
            ctx.source.method_9213(class_2561.method_43470("Arene '$gymId' introuvable!"))
            return 0
        }
    }

    /**
     * Nettoie tous les TextDisplay dans un rayon donne et recree les HUDs des arenes
     */
    private fun cleanDisplays(ctx: CommandContext<class_2168>, radius: Double): Int {
        // Text displays are removed inside a cube of half-side radius, and the gym and league HUDs
        // inside that cube are re-created. The command default is 50 blocks, and the radius
        // argument is limited to 1..200.
        val player = ctx.source.method_9207()
        // serverWorld, taken from the sender, is the only world searched. Its key string is also
        // what HUD positions are compared against further down.
        val serverWorld = player.method_51469()

        // Chercher tous les TextDisplay dans le rayon
        val box = class_238(
            player.method_23317() - radius, player.method_23318() - radius, player.method_23321() - radius,
            player.method_23317() + radius, player.method_23318() + radius, player.method_23321() + radius
        )

        // For radius 50 and a sender at (100, 64, -20), the box spans x 50..150, y 14..114 and z
        // -70..30. The predicate keeps only entities that are class_8113.class_8123 instances,
        // which the messages call TextDisplay.
        val textDisplays = serverWorld.method_8333(null, box) { entity ->
            entity is class_8113.class_8123
        }

        // With nothing found, the handler returns 0 before the re-creation step. HUDs are
        // re-spawned only after at least one display has been removed.
        if (textDisplays.isEmpty()) {
            ctx.source.method_9226({ class_2561.method_43470("§eAucun TextDisplay trouve dans un rayon de ${radius.toInt()} blocs.") }, false)
            return 0
        }

        // Supprimer tous les TextDisplay trouves
        textDisplays.forEach { entity ->
            entity.method_5650(class_1297.class_5529.field_26999)
        }

        // The reported count is the size of the list collected above, which is the number of
        // entities that method_5650 was called on.
        ctx.source.method_9226({ class_2561.method_43470("§a${textDisplays.size} TextDisplay(s) supprime(s) dans un rayon de ${radius.toInt()} blocs.") }, true)

        // Recreer les HUDs des arenes qui ont un HUD defini, dans le meme monde et dans le rayon
        val config = GymManager.getGymConfig()
        // A gym HUD is re-spawned only if its world string equals the sender's world key and
        // box.method_1008 accepts its coordinates. In the example above, a HUD at x 160 lies
        // outside the box and is left alone. Each gym re-created here gets its own feedback line.
        config.gyms.forEach { gym ->
            gym.hudPosition?.let { hudPos ->
                val hudWorld = hudPos.world
                if (hudWorld == serverWorld.method_27983().method_29177().toString()) {
                    // Verifier si le HUD est dans la zone nettoyee
                    if (box.method_1008(hudPos.x, hudPos.y, hudPos.z)) {
                        GymHUD.spawnHUD(gym.gymId, hudPos)
                        ctx.source.method_9226({ class_2561.method_43470("§bHUD re-cree pour l'arene '${gym.gymId}'") }, false)
                    }
                }
            }
        }
        // Recreer le HUD de la ligue s'il etait dans la zone nettoyee
        PokemonLeagueMod.config.hudPosition?.let { hudPos ->
            if (hudPos.world == serverWorld.method_27983().method_29177().toString() && box.method_1008(hudPos.x, hudPos.y, hudPos.z)) {
                // The league HUD goes through the same world and box test but sends no feedback
                // line.
                LeagueHUD.spawnHUD(hudPos)
            }
        }

        // Returns 1 whenever at least one display was removed, whether or not any HUD was
        // re-created.
        return 1
    }

    /**
     * Donner un badge à un joueur
     */
    private fun giveBadge(ctx: CommandContext<class_2168>): Int {
        val target = class_2186.method_9315(ctx, "target")
        val badgeId = StringArgumentType.getString(ctx, "badgeId")

        // target comes from the class_2186 argument, and its method_5667 value and name string are
        // passed to awardBadge. A false result gets one message covering both an already-owned
        // badge and an unknown id. The target is messaged only on success.
        val success = PlayerProfileManager.awardBadge(target.method_5667(), target.method_5477().string, badgeId)

        return if (success) {
            ctx.source.method_9226({ class_2561.method_43470("Badge '$badgeId' donne a ${target.method_5477().string}!") }, true)
            target.method_43496(
                class_2561.method_43470("Vous avez recu le badge '$badgeId'!")
                    .method_27694 { it.method_36139(0x55FF55).method_10982(true) }
            )
            1
        } else {
            ctx.source.method_9213(class_2561.method_43470("${target.method_5477().string} possede deja ce badge ou badge invalide!"))
            0
        }
    }

    /**
     * Réinitialiser les badges d'un joueur
     */
    private fun resetBadges(ctx: CommandContext<class_2168>): Int {
        val target = class_2186.method_9315(ctx, "target")

        // A false result from resetBadges is reported as no profile found for the target. The
        // target is told only when the reset succeeds.
        val success = PlayerProfileManager.resetBadges(target.method_5667())

        return if (success) {
            ctx.source.method_9226({ class_2561.method_43470("Badges reinitialises pour ${target.method_5477().string}!") }, true)
            target.method_43496(
                class_2561.method_43470("Vos badges ont ete reinitialises!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            1
        } else {
            ctx.source.method_9213(class_2561.method_43470("Aucun profil trouve pour ${target.method_5477().string}!"))
            0
        }
    }

    /**
     * Force la fin de toutes les sessions d'arene
     */
    private fun forceEndGym(ctx: CommandContext<class_2168>): Int {
        // Reads every active gym session, not only the ones near or belonging to the caller.
        val sessions = GymManager.getAllActiveSessions()

        if (sessions.isEmpty()) {
            ctx.source.method_9213(class_2561.method_43470("Aucune session d'arene active."))
            return 0
        }

        var ended = 0
        // Only sessions whose player is found through method_14602 are ended with
        // handlePlayerDisconnect and counted. The others are not touched. The result is 1 whenever
        // sessions was non-empty, even if ended stays 0.
        sessions.forEach { (_, session) ->
            val player = ctx.source.method_9211().method_3760().method_14602(session.playerId)
            if (player != null) {
                GymManager.handlePlayerDisconnect(player)
                ended++
            }
        }

        ctx.source.method_9226({ class_2561.method_43470("$ended session(s) d'arene terminee(s) de force.") }, true)
        return 1
    }

    // ============== DUEL COMMANDS ==============

    /**
     * Ouvrir le menu des duels
     */
    private fun openDuelMenu(ctx: CommandContext<class_2168>): Int {
        // canPlayerDuel alone decides whether the mode menu opens. The when block below only
        // chooses which message to show on a refusal.
        val player = ctx.source.method_9207()

        // The branches below are tested in order, so only the first matching reason is shown; the
        // last one is what canPlayerDuel has left: a tournament, a ranked match or a ranked queue.
        if (!DuelManager.canPlayerDuel(player)) {
            // Afficher pourquoi le joueur ne peut pas duel
            when {
                // isPlayerInDuel is tested before the pending invite, so a player who has both is
                // told they are already in a duel.
                DuelManager.isPlayerInDuel(player.method_5667()) -> {
                    player.method_43496(
                        class_2561.method_43470("Vous etes deja dans un duel!")
                            .method_27694 { it.method_36139(0xFF5555) }
                    )
                }
                DuelManager.hasPlayerPendingInvite(player.method_5667()) -> {
                    player.method_43496(
                        class_2561.method_43470("Vous avez une invitation de duel en attente!")
                            .method_27694 { it.method_36139(0xFF5555) }
                    )
                }
                GymManager.isPlayerActive(player.method_5667()) -> {
                    player.method_43496(
                        class_2561.method_43470("Vous ne pouvez pas lancer un duel pendant un defi d'arene!")
                            .method_27694 { it.method_36139(0xFF5555) }
                    )
                }
                LeagueManager.isPlayerActive(player.method_5667()) -> {
                    player.method_43496(
                        class_2561.method_43470("Vous ne pouvez pas lancer un duel pendant la Ligue!")
                            .method_27694 { it.method_36139(0xFF5555) }
                    )
                }
                else -> {
                    player.method_43496(
                        class_2561.method_43470("Vous ne pouvez pas lancer un duel pendant un tournoi ou un combat!")
                            .method_27694 { it.method_36139(0xFF5555) }
                    )
                }
            }
            return 0
        }

        // Ouvrir le menu de selection du mode
        DuelGUI.openModeSelectMenu(player)
        return 1
    }

    /**
     * Accepter une invitation de duel
     */
    private fun acceptDuelInvitation(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val invitationIdStr = StringArgumentType.getString(ctx, "invitationId")

        // StringArgumentType.string() reads either a quoted token or an unquoted one made of
        // letters, digits and -, _, ., +, so a hyphenated UUID fits without quotes. Text that
        // UUID.fromString cannot parse ends the command with 0 before DuelManager is called.
        val invitationId = try {
            java.util.UUID.fromString(invitationIdStr)
        } catch (e: Exception) {
            player.method_43496(
                class_2561.method_43470("ID d'invitation invalide!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        // The result comes from acceptInvitation. Nothing is sent here when it returns false.
        return if (DuelManager.acceptInvitation(player, invitationId)) 1 else 0
    }

    /**
     * Refuser une invitation de duel
     */
    private fun declineDuelInvitation(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        val invitationIdStr = StringArgumentType.getString(ctx, "invitationId")

        // Parsing and error handling are the same as in acceptDuelInvitation. Only the final
        // manager call differs.
        val invitationId = try {
            java.util.UUID.fromString(invitationIdStr)
        } catch (e: Exception) {
            player.method_43496(
                class_2561.method_43470("ID d'invitation invalide!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        return if (DuelManager.declineInvitation(player, invitationId)) 1 else 0
    }

    /**
     * Quitter un duel en cours
     */
    private fun quitDuel(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Guards playerQuit so that a sender who is not in a duel gets a message and result 0
        // instead.
        if (!DuelManager.isPlayerInDuel(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous n'etes pas dans un duel.")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        DuelManager.playerQuit(player)
        return 1
    }

    /**
     * Voir le statut du duel en cours
     */
    private fun duelStatus(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // A session is looked up first. Only when there is none does the handler fall back to a
        // pending invitation, and then to the "not in a duel" line.
        val session = DuelManager.getPlayerSession(player.method_5667())

        if (session == null) {
            // Vérifier s'il y a des invitations en attente
            val pendingInvite = DuelManager.getPendingInvitation(player.method_5667())
            if (pendingInvite != null) {
                player.method_43496(
                    class_2561.method_43470("Vous avez une invitation de duel en attente de ${pendingInvite.initiatorName}")
                        .method_27694 { it.method_36139(0xFFAA00) }
                )
            } else {
                player.method_43496(
                    class_2561.method_43470("Vous n'etes pas dans un duel.")
                        .method_27694 { it.method_36139(0xAAAAAA) }
                )
            }
        } else {
            // Any mode other than DUEL_1V1 is labelled "2v2". The arena id is resolved through the
            // gym config, and the raw arenaId is shown when no gym matches it.
            val modeText = if (session.mode == DuelMode.DUEL_1V1) "1v1" else "2v2"
            val arena = GymManager.getGymConfig().getGym(session.arenaId)
            val arenaName = arena?.gymName ?: session.arenaId

            player.method_43496(
                class_2561.method_43470("=== Duel en cours ===")
                    .method_27694 { it.method_36139(0xFFAA00).method_10982(true) }
            )
            player.method_43496(
                class_2561.method_43470("Mode: $modeText ${session.bestOf.displayName}")
                    .method_27694 { it.method_36139(0xFFFFFF) }
            )
            player.method_43496(
                class_2561.method_43470("Arene: $arenaName")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
            player.method_43496(
                class_2561.method_43470("Score: ${session.getScoreString()}")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
            // The denominator is the most matches a series can last. winsNeeded 2 gives 2*2-1 = 3,
            // and winsNeeded 3 gives 5.
            player.method_43496(
                class_2561.method_43470("Match: ${session.currentMatch}/${session.bestOf.winsNeeded * 2 - 1}")
                    .method_27694 { it.method_36139(0x55FF55) }
            )
        }

        return 1
    }

    /**
     * Voir ses stats de duel
     */
    private fun duelStats(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // The stats come from the profile that getOrCreateProfile returns for the sender's
        // method_5667 value and current name string.
        val profile = PlayerProfileManager.getOrCreateProfile(player.method_5667(), player.method_5477().string)
        val stats = profile.duelStats

        player.method_43496(
            class_2561.method_43470("=== Vos Stats de Duel ===")
                .method_27694 { it.method_36139(0xFFAA00).method_10982(true) }
        )
        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("Victoires: ${stats.wins}")
                .method_27694 { it.method_36139(0x55FF55) }
        )
        player.method_43496(
            class_2561.method_43470("Defaites: ${stats.losses}")
                .method_27694 { it.method_36139(0xFF5555) }
        )
        // The win-rate line is skipped when no games have been played. Otherwise toInt drops the
        // fraction, so a rate of 66.6 is shown as 66.
        if (stats.wins + stats.losses > 0) {
            player.method_43496(
                class_2561.method_43470("Winrate: ${stats.getWinRate().toInt()}%")
                    .method_27694 { it.method_36139(0xFFFF55) }
            )
        }
        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("1v1: ${stats.wins1v1}V - ${stats.losses1v1}D")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )
        player.method_43496(
            class_2561.method_43470("2v2: ${stats.wins2v2}V - ${stats.losses2v2}D")
                .method_27694 { it.method_36139(0xAAAAAA) }
        )
        // The streak lines, including the current streak, appear only when bestWinStreak is above
        // 0.
        if (stats.bestWinStreak > 0) {
            player.method_43496(class_2561.method_43473())
            player.method_43496(
                class_2561.method_43470("Meilleure serie: ${stats.bestWinStreak} victoires")
                    .method_27694 { it.method_36139(0xFFD700) }
            )
            player.method_43496(
                class_2561.method_43470("Serie actuelle: ${stats.currentWinStreak} victoires")
                    .method_27694 { it.method_36139(0xFFFFFF) }
            )
        }

        return 1
    }

    /**
     * Voir le classement des duels
     */
    private fun duelLeaderboard(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // Asks for at most 10 profiles. The rank shown is the list index plus 1, so the order
        // comes from getTopDuelPlayers.
        val topPlayers = PlayerProfileManager.getTopDuelPlayers(10)

        player.method_43496(
            class_2561.method_43470("=== Classement Duels ===")
                .method_27694 { it.method_36139(0xFFD700).method_10982(true) }
        )
        player.method_43496(class_2561.method_43473())

        if (topPlayers.isEmpty()) {
            player.method_43496(
                class_2561.method_43470("Aucun duel n'a encore ete joue!")
                    .method_27694 { it.method_36139(0xAAAAAA) }
            )
        } else {
            topPlayers.forEachIndexed { index, profile ->
                val rank = index + 1
                val stats = profile.duelStats
                val winrate = stats.getWinRate().toInt()
                // Ranks 1 to 3 get their own § colour prefix, and every lower rank shares the §f
                // prefix with its number.
                val medal = when (rank) {
                    1 -> "§6#1"
                    2 -> "§7#2"
                    3 -> "§c#3"
                    else -> "§f#$rank"
                }
                // The stats text is attached to the rank-and-name text with method_10852 and
                // styled on its own, so only that part gets the 0xAAAAAA style.
                player.method_43496(
                    class_2561.method_43470("$medal ${profile.playerName}")
                        .method_10852(
                            class_2561.method_43470(" - ${stats.wins}V/${stats.losses}D (${winrate}%)")
                                .method_27694 { it.method_36139(0xAAAAAA) }
                        )
                )
            }
        }

        return 1
    }

    /**
     * Recharger la config des duels (admin)
     */
    private fun reloadDuelConfig(ctx: CommandContext<class_2168>): Int {
        // The feedback is broadcast with true right after reloadConfig returns.
        DuelManager.reloadConfig()
        ctx.source.method_9226({ class_2561.method_43470("Configuration des duels rechargee!") }, true)
        return 1
    }

    /**
     * Force la fin de tous les duels (admin)
     */
    private fun forceEndDuel(ctx: CommandContext<class_2168>): Int {
        // toList copies the sessions first, so endSession can change DuelManager's own collection
        // during the loop without affecting the iteration.
        val sessions = DuelManager.getActiveSessions().toList()

        if (sessions.isEmpty()) {
            ctx.source.method_9213(class_2561.method_43470("Aucun duel actif."))
            return 0
        }

        sessions.forEach { session ->
            DuelManager.endSession(session.sessionId, true)
        }

        // The count is the size of the copy taken before the loop, meaning one per endSession
        // call.
        ctx.source.method_9226({ class_2561.method_43470("${sessions.size} duel(s) termine(s) de force.") }, true)
        return 1
    }

    /**
     * Définir la position du HUD de duel (admin)
     */
    private fun setDuelHUD(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // DuelHudPosition carries only the world key and x, y, z. No facing is stored for the duel
        // HUD.
        val hudPosition = DuelHudPosition(
            world = player.method_37908().method_27983().method_29177().toString(),
            x = player.method_23317(),
            y = player.method_23318(),
            z = player.method_23321()
        )

        // Mettre a jour la config
        val updatedConfig = DuelManager.config.copy(leaderboardHudPosition = hudPosition)
        // Like setLobbySpawn, this copies the config with only leaderboardHudPosition changed,
        // saves it, and only then calls DuelManager.reloadConfig().
        DuelConfig.save(updatedConfig)
        DuelManager.reloadConfig()

        ctx.source.method_9226({ class_2561.method_43470("Position du HUD de duel definie!") }, true)
        return 1
    }

    /**
     * Sélectionner un duel à spectate (de /duel)
     */
    private fun duelSpectate(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Vérifier si le joueur peut spectate
        if (DuelManager.isPlayerInDuel(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous ne pouvez pas spectate pendant un duel!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        if (DuelSpectatorManager.isSpectating(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous etes deja en train de spectate! Utilisez /duel stopspectate pour arreter.")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        // Gym and league activity are combined into one check and share one message.
        if (GymManager.isPlayerActive(player.method_5667()) || LeagueManager.isPlayerActive(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous ne pouvez pas spectate pendant un defi!")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        // Ouvrir le menu des duels actifs
        DuelGUI.openActiveDuelsMenu(player)
        return 1
    }

    /**
     * Arrêter de spectate un duel
     */
    private fun duelStopSpectate(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        // Uses DuelSpectatorManager's UUID-based check, separate from the league spectator
        // manager's player-based one. The two kinds of spectating are stopped by different
        // commands.
        if (!DuelSpectatorManager.isSpectating(player.method_5667())) {
            player.method_43496(
                class_2561.method_43470("Vous n'etes pas en train de spectate.")
                    .method_27694 { it.method_36139(0xFF5555) }
            )
            return 0
        }

        DuelSpectatorManager.removeSpectator(player)
        return 1
    }
}
