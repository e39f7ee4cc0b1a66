// The stand-in server: does the host's part for the mods. It starts their entrypoints, fires command registration and the
// lifecycle events, runs the tick loop and takes console lines for what players, the server and other mods do.
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.events.pokemon.HeldItemEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7472;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class StandInServer {
    private static final long TICK_MILLIS = 50;
    private static MinecraftServer current;

    private final MinecraftServer server;
    private final Map<String, class_3222> knownPlayers = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<UUID, String> shownScreens = new HashMap<>();
    private boolean running = true;

    private StandInServer(Path dir) {
        this.server = new MinecraftServer(dir);
        current = server;
    }

    /** The running server, for the stand-ins that reach it without being handed it. */
    public static MinecraftServer server() { return current; }

    public static void run(Path dir, BlockingQueue<String> input, Consumer<String> out, Runnable lineDone, boolean realtime)
            throws Exception {
        Out.setSink(out);
        StandInServer standIn = new StandInServer(dir);
        standIn.start();
        long nextTick = System.currentTimeMillis() + TICK_MILLIS;
        while (standIn.running) {
            String line;
            // Without realtime, ticks run only on tick and wait lines, unlike a real server, which
            // ticks every 50 ms by itself; with realtime, a tick runs whenever a 50 ms wait for a
            // console line ends empty.
            if (realtime) {
                line = input.poll(Math.max(0, nextTick - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (line == null) {
                    standIn.tick();
                    nextTick += TICK_MILLIS;
                    continue;
                }
            } else {
                line = input.take();
            }
            try {
                standIn.console(line.trim());
            } catch (Exception e) {
                Out.line("[console] error: " + e);
                e.printStackTrace();
            }
            standIn.showScreens();
            lineDone.run();
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(standIn.server);
        Out.line("[server] stopped");
        lineDone.run();
    }

    private void start() throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            JsonObject mod;
            try (InputStream in = mods.nextElement().openStream()) {
                mod = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            }
            // Only entrypoints listed under main are started here, while Fabric Loader on a
            // dedicated server also runs those listed under server.
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has("main")) continue;
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Class<?> type = Class.forName(name, true, loader);
                Object instance;
                try {
                    instance = type.getField("INSTANCE").get(null);
                } catch (NoSuchFieldException e) {
                    instance = type.getConstructor().newInstance();
                }
                ((ModInitializer) instance).onInitialize();
                Out.line("[server] started mod " + mod.get("id").getAsString());
            }
        }
        class_2170 commands = server.method_3734();
        OtherMods.register(commands.method_9235());
        OtherMods.registerCobblemon(commands.method_9235());
        OtherMods.registerQuestMods(commands.method_9235());
        CommandRegistrationCallback.EVENT.invoker().register(commands.method_9235(), new net.minecraft.class_7157() {}, class_2170.class_5364.field_25421);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        Out.line("[server] ready");
    }

    private void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        server.tickTasks();
        showScreens();
    }

    private class_3222 player(String name) {
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) throw new IllegalArgumentException("no player online named " + name);
        return player;
    }

    private void console(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.method_3734().method_44252(server.method_3739(), line);
            return;
        }
        int colon = line.indexOf(": /");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            class_3222 player = player(line.substring(0, colon));
            player.field_13987.method_43667(new class_7472(line.substring(colon + 3)));
            return;
        }
        String[] words = line.split("\\s+");
        String rest = words.length > 2 ? line.substring(line.indexOf(words[2], words[0].length() + words[1].length() + 1)) : "";
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "leave" -> leave(player(words[1]));
            case "op" -> {
                // Operators are kept only in memory for this run, unlike Minecraft, which saves
                // them to ops.json.
                ops.add(words[1].toLowerCase());
                class_3222 online = server.method_3760().method_14566(words[1]);
                if (online != null) online.setPermissionLevel(4);
                Out.line("[server] made " + words[1] + " a server operator");
            }
            case "click" -> {
                class_3222 player = player(words[1]);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                if (player.field_7512 == player.field_7498) throw new IllegalStateException(words[1] + " has no screen open");
                player.field_7512.method_7593(Integer.parseInt(words[2]), button, class_1713.field_7790, player);
            }
            case "close" -> player(words[1]).method_7346();
            case "move" -> player(words[1]).method_5808(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), 0, 0);
            case "pokemon" -> catchPokemon(player(words[1]), rest);
            case "raid" -> OtherModSteps.raid(words, this::player);
            case "hunts" -> OtherModSteps.hunts(player(words[1]), words.length > 2 ? words[2] : "");
            case "capture" -> OtherModSteps.capture(player(words[1]), rest);
            case "defeat" -> OtherModSteps.defeat(player(words[1]), rest);
            case "inventory" -> Out.line("[inventory " + words[1] + "] " + player(words[1]).method_31548().describe());
            case "win" -> win(line.substring(4).trim());
            case "flee" -> flee(line.substring(5).trim());
            case "interact" -> interact(player(words[1]), rest);
            case "helditem" -> heldItem(player(words[1]), Integer.parseInt(words[2]), words[3]);
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) tick();
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(TICK_MILLIS);
                    tick();
                }
            }
            case "stop" -> running = false;
            default -> Out.line("[console] unknown line: " + line);
        }
    }

    /** The battle NAME is in ends with NAME's side winning: the losers' Pokémon faint, BATTLE_VICTORY is posted. */
    private void win(String name) {
        PokemonBattle battle = BattleRegistry.getBattleByActorName(name);
        if (battle == null) throw new IllegalArgumentException(name + " is in no battle");
        boolean firstWins = Arrays.stream(battle.getSide1().getActors()).anyMatch(a -> a.getName().getString().equalsIgnoreCase(name));
        List<BattleActor> winners = List.of((firstWins ? battle.getSide1() : battle.getSide2()).getActors());
        List<BattleActor> losers = List.of((firstWins ? battle.getSide2() : battle.getSide1()).getActors());
        // No turns are fought, unlike a Cobblemon battle: the losers' Pokémon are set to zero
        // health at once, then the victory is posted and the battle closed.
        for (BattleActor loser : losers) for (BattlePokemon p : loser.getPokemonList()) p.getEffectedPokemon().setCurrentHealth(0);
        Out.line("[battle] won by " + name + ": " + battle.describe());
        CobblemonEvents.BATTLE_VICTORY.post(new BattleVictoryEvent(battle, winners, losers, false));
        battle.setEnded(true);
        BattleRegistry.INSTANCE.closeBattle(battle);
    }

    /** The player NAME flees the battle: BATTLE_FLED is posted and the battle ends. */
    private void flee(String name) {
        class_3222 player = player(name);
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        if (battle == null) throw new IllegalArgumentException(name + " is in no battle");
        for (BattleActor actor : battle.getActors()) {
            if (actor instanceof PlayerBattleActor p && p.getUuid().equals(player.method_5667())) {
                Out.line("[battle] " + name + " fled: " + battle.describe());
                CobblemonEvents.BATTLE_FLED.post(new BattleFledEvent(battle, p));
            }
        }
        battle.end();
    }

    /** The player NAME right-clicks the entity named ENTITY in their world: Fabric's UseEntityCallback is fired. */
    private void interact(class_3222 player, String entityName) {
        for (class_1297 entity : player.method_51469().method_27909()) {
            if (entity != player && Out.render(entity.method_5477()).equalsIgnoreCase(entityName)) {
                UseEntityCallback.EVENT.invoker().interact(player, player.method_51469(), class_1268.field_5808, entity, null);
                return;
            }
        }
        throw new IllegalArgumentException("no entity named " + entityName + " in " + player.name() + "'s world");
    }

    /** The player gives ITEM to the Pokémon in party SLOT (0-5): HELD_ITEM_PRE is posted and, unless cancelled, it holds it. */
    private void heldItem(class_3222 player, int slot, String item) {
        Pokemon pokemon = Cobblemon.INSTANCE.getStorage().getParty(player).get(slot);
        if (pokemon == null) throw new IllegalArgumentException(player.name() + " has no Pokémon in slot " + slot);
        HeldItemEvent.Pre event = new HeldItemEvent.Pre(pokemon);
        CobblemonEvents.HELD_ITEM_PRE.post(event);
        if (!event.isCanceled()) pokemon.setHeldItem(new class_1799(net.minecraft.class_7923.field_41178.method_10223(net.minecraft.class_2960.method_12829(item)), 1));
        Out.line("[helditem " + player.name() + "] " + pokemon.getSpecies().getName() + (event.isCanceled() ? " was not given " : " holds ") + item);
    }

    /** A Pokémon such as "pikachu level=50" is caught into the player's party and Pokédex. */
    static Pokemon catchPokemon(class_3222 player, String properties) {
        Pokemon pokemon = PokemonProperties.parse(properties).create();
        // No capture event is posted here, unlike a real Cobblemon catch, which posts
        // POKEMON_CAPTURED.
        Cobblemon.INSTANCE.getStorage().getParty(player).add(pokemon);
        Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player).catchSpecies(pokemon.getSpecies());
        Out.line("[to " + player.name() + "] You caught " + pokemon + "!");
        return pokemon;
    }

    private void join(String name) {
        // The same player object is reused on each rejoin, kept under the lowercased name, unlike
        // Minecraft, which builds a new player entity for every login.
        class_3222 player = knownPlayers.computeIfAbsent(name.toLowerCase(), n -> new class_3222(server, server.method_30002(),
            new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name)));
        if (server.method_3760().method_14602(player.method_5667()) != null) throw new IllegalStateException(name + " is already online");
        player.setPermissionLevel(ops.contains(name.toLowerCase()) ? 4 : 0);
        player.method_51469().method_8649(player);
        server.method_3760().add(player);
        server.method_3760().method_43514(class_2561.method_43470(name + " joined the game"), false);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, new net.fabricmc.fabric.api.networking.v1.PacketSender() {}, server);
    }

    private void leave(class_3222 player) {
        player.method_7346();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        server.method_3760().remove(player);
        player.method_51469().removeEntity(player);
        server.method_3760().method_43514(class_2561.method_43470(player.name() + " left the game"), false);
    }

    /** Prints each open screen that is new or has changed: its title and each non-empty slot. */
    private void showScreens() {
        for (class_3222 player : server.method_3760().method_14571()) {
            class_1703 handler = player.field_7512;
            if (handler == player.field_7498) {
                shownScreens.remove(player.method_5667());
                continue;
            }
            StringBuilder text = new StringBuilder("[screen " + player.name() + "] " + Out.render(player.screenTitle()));
            for (class_1735 slot : handler.field_7761) {
                if (slot.field_7871 == player.method_31548()) continue;
                class_1799 stack = slot.method_7677();
                if (stack.method_7960()) continue;
                class_9290 lore = stack.method_57824(class_9334.field_49632);
                // A filler with a blank name and no lore shows nothing
                if (Out.render(stack.method_7964()).isBlank() && (lore == null || lore.lines().isEmpty())) continue;
                text.append("\n  slot ").append(slot.field_7874).append(": ").append(Out.render(stack.method_7964()));
                if (stack.method_7947() > 1) text.append(" x").append(stack.method_7947());
                if (lore != null && !lore.lines().isEmpty()) {
                    List<String> lines = new ArrayList<>();
                    for (class_2561 l : lore.lines()) lines.add(Out.render(l));
                    text.append(" | ").append(String.join(" / ", lines));
                }
            }
            if (!text.toString().equals(shownScreens.get(player.method_5667()))) {
                shownScreens.put(player.method_5667(), text.toString());
                Out.line(text.toString());
            }
        }
    }
}
