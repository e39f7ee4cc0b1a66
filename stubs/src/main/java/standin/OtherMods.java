// Part of the stand-in server: the commands of outside mods that the mods run by name (GUIShop's balance command,
// Cobblemon's pokemonchallenge, FTB Quests' ftbquests, the hunts mod's hunts) or admins type (the raid mod's crd refresh),
// and Minecraft's say and give.
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import eu.pb4.common.economy.api.CommonEconomy;
import eu.pb4.common.economy.api.EconomyAccount;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_124;
import net.minecraft.class_2186;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class OtherMods {
    /** Cobblemon's open challenges: challenger to challenged. */
    private static final Map<UUID, UUID> challenges = new HashMap<>();

    private OtherMods() {}

    static void register(CommandDispatcher<class_2168> dispatcher) {
        // guishop balance CURRENCY add|remove|set PLAYER AMOUNT, guishop balance CURRENCY get PLAYER; amounts in hundredths
        var player = class_2170.method_9244("player", class_2186.method_9305())
            .executes(ctx -> balance(ctx, null));
        var amount = class_2170.method_9244("action", StringArgumentType.word())
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(0))
                    .executes(ctx -> balance(ctx, StringArgumentType.getString(ctx, "action")))));
        dispatcher.register(class_2170.method_9247("guishop").requires(s -> s.method_9259(2))
            .then(class_2170.method_9247("balance")
                .then(class_2170.method_9244("currency", StringArgumentType.word())
                    .then(class_2170.method_9247("get").then(player))
                    .then(amount))));
        // crd refresh PLAYER: the raid mod's admin command
        com.necro.raid.dens.common.commands.RaidAdminCommands.register(dispatcher);
        // Minecraft's own say MESSAGE and give PLAYER ITEM [COUNT], which mods' configured commands use
        dispatcher.register(class_2170.method_9247("say").requires(s -> s.method_9259(2))
            .then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(ctx -> {
                String text = "[" + ctx.getSource().method_9214() + "] " + StringArgumentType.getString(ctx, "message");
                ctx.getSource().method_9211().method_3760().method_43514(class_2561.method_43470(text), false);
                return 1;
            })));
        var item = class_2170.method_9244("item", StringArgumentType.word()).executes(ctx -> give(ctx, 1));
        // Only one player is taken here, whereas Minecraft's give accepts a selector that can name
        // several players.
        dispatcher.register(class_2170.method_9247("give").requires(s -> s.method_9259(2))
            .then(class_2170.method_9244("player", class_2186.method_9305())
                .then(item.then(class_2170.method_9244("count", IntegerArgumentType.integer(1))
                    .executes(ctx -> give(ctx, IntegerArgumentType.getInteger(ctx, "count")))))));
    }

    private static int give(CommandContext<class_2168> ctx, int count) throws CommandSyntaxException {
        class_2960 id = class_2960.method_12829(StringArgumentType.getString(ctx, "item"));
        if (id == null) throw CommandSyntaxException.of("Invalid item id");
        class_3222 player = class_2186.method_9315(ctx, "player");
        // Any well-formed id gives an item here, because this registry makes items on demand;
        // Minecraft's give fails on an unknown item.
        net.minecraft.class_1799 stack = new net.minecraft.class_1799(net.minecraft.class_7923.field_41178.method_10223(id), count);
        String name = Out.render(stack.method_7964());
        player.method_31548().method_7394(stack);
        ctx.getSource().method_9226(() -> class_2561.method_43470("Gave " + count + " [" + name + "] to " + player.name()), true);
        return 1;
    }

    /** FTB Quests' progress: the tasks each player has completed. */
    private static final Map<UUID, java.util.Set<String>> completedTasks = new HashMap<>();

    /** FTB Quests' change_progress PLAYER complete TASKID, and the hunts mod's hunts (its hunts screen). */
    static void registerQuestMods(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("ftbquests").requires(s -> s.method_9259(2))
            .then(class_2170.method_9247("change_progress").then(class_2170.method_9244("player", class_2186.method_9305())
                .then(class_2170.method_9247("complete").then(class_2170.method_9244("task", StringArgumentType.word()).executes(ctx -> {
                    class_3222 player = class_2186.method_9315(ctx, "player");
                    String task = StringArgumentType.getString(ctx, "task");
                    boolean added = completedTasks.computeIfAbsent(player.method_5667(), id -> new java.util.HashSet<>()).add(task);
                    Out.line("[ftbquests] task " + task + (added ? " completed for " : " already complete for ") + player.name());
                    return added ? 1 : 0;
                }))))));
        dispatcher.register(class_2170.method_9247("hunts").executes(ctx -> {
            com.cobblehunts.gui.huntsgui.HuntsGuiUtils.open(ctx.getSource().method_9207());
            return 1;
        }));
    }

    static void registerCobblemon(CommandDispatcher<class_2168> dispatcher) {
        // pokemonchallenge PLAYER: challenges PLAYER to a singles battle, which starts when PLAYER challenges back
        dispatcher.register(class_2170.method_9247("pokemonchallenge")
            .then(class_2170.method_9244("player", class_2186.method_9305()).executes(OtherMods::challenge)));
    }

    private static int challenge(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 challenger = ctx.getSource().method_9207();
        class_3222 target = class_2186.method_9315(ctx, "player");
        if (target == challenger) throw CommandSyntaxException.of("You cannot challenge yourself");
        if (challenger.method_5667().equals(challenges.get(target.method_5667()))) {
            var result = BattleRegistry.startBattle(BattleFormat.Companion.getGEN_9_SINGLES(), side(target), side(challenger));
            if (result instanceof ErroredBattleStart errored) throw CommandSyntaxException.of("The battle could not start: " + errored.getErrors());
            challenges.remove(target.method_5667());
            return 1;
        }
        challenges.put(challenger.method_5667(), target.method_5667());
        target.method_43496(class_2561.method_43470(challenger.name() + " challenges you to a battle! ")
            .method_10852(class_2561.method_43470("[Battle]").method_27692(class_124.field_1060)
                .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/pokemonchallenge " + challenger.name())))));
        challenger.method_43496(class_2561.method_43470("You challenged " + target.name() + " to a battle."));
        return 1;
    }

    /** One side: the player with the Pokémon of their party. */
    private static BattleSide side(class_3222 player) {
        List<BattlePokemon> team = new ArrayList<>();
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(player)) team.add(BattlePokemon.playerOwned(pokemon));
        return new BattleSide(new PlayerBattleActor(player.method_5667(), team));
    }

    private static int balance(CommandContext<class_2168> ctx, String action) throws CommandSyntaxException {
        class_2960 currency = class_2960.method_12829(StringArgumentType.getString(ctx, "currency"));
        if (currency == null) throw CommandSyntaxException.of("Invalid currency id");
        class_3222 player = class_2186.method_9315(ctx, "player");
        EconomyAccount account = CommonEconomy.getAccount(player, currency);
        if (action != null) {
            long value = IntegerArgumentType.getInteger(ctx, "amount");
            boolean ok = switch (action) {
                case "add" -> account.increaseBalance(value).isSuccessful();
                case "remove" -> account.decreaseBalance(value).isSuccessful();
                case "set" -> { account.setBalance(value); yield true; }
                default -> throw CommandSyntaxException.of("Unknown action: " + action);
            };
            if (!ok) throw CommandSyntaxException.of("Not enough money");
        }
        String text = String.format(java.util.Locale.ROOT, "%s has %d.%02d in %s", player.name(),
            account.balance() / 100, account.balance() % 100, currency);
        ctx.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }
}
