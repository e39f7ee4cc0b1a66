/*
 * Registers chat commands for paying another player, showing one's balance (also under the alias
 * bal) and showing play time. Each handler takes the player from the command source, checks its
 * preconditions in order, and replies with messages that start from the shared PREFIX text. Every
 * handler returns 0 when a step rejects or fails and 1 on success. Money passes through
 * EconomyBridge in hundredths of the unit the player types, while play time comes from
 * PlayerProfileManager in minutes.
 */
package com.evtator.pokemonleague.commands

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.context.CommandContext
import com.evtator.pokemonleague.economy.EconomyBridge
import com.evtator.pokemonleague.profile.PlayerProfileManager
import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2186
import net.minecraft.class_2561

object UtilityCommands {

    private val PREFIX: class_2561 = class_2561.method_43470("[Arena Nova] ")
        .method_27695(class_124.field_1065, class_124.field_1067)

    /**
     * All four literals are gated by the same requires check, and balance and bal run the same
     * handler, so a change to one of them must be copied to the other.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {

        // ═══════════════════════════════════════════
        //  /pay <player> <amount> — Envoyer de l'argent
        // ═══════════════════════════════════════════
        dispatcher.register(
            class_2170.method_9247("pay")
                .requires { it.method_9259(0) }
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                        .executes { ctx -> pay(ctx) }
                    )
                )
        )

        // ═══════════════════════════════════════════
        //  /balance — Afficher son solde
        // ═══════════════════════════════════════════
        dispatcher.register(
            class_2170.method_9247("balance")
                .requires { it.method_9259(0) }
                .executes { ctx -> balance(ctx) }
        )

        // Alias /bal
        dispatcher.register(
            class_2170.method_9247("bal")
                .requires { it.method_9259(0) }
                .executes { ctx -> balance(ctx) }
        )

        // ═══════════════════════════════════════════
        //  /played — Afficher son temps de jeu
        // ═══════════════════════════════════════════
        dispatcher.register(
            class_2170.method_9247("played")
                .requires { it.method_9259(0) }
                .executes { ctx -> played(ctx) }
        )
    }

    // ══════════════════════════════════════════════════════════════
    //  PAY
    // ══════════════════════════════════════════════════════════════
    private fun pay(ctx: CommandContext<class_2168>): Int {
        val sender = ctx.source.method_9207()
        val target = class_2186.method_9315(ctx, "player")
        // The amount argument is declared with integer(1), so zero and negative amounts are
        // refused by the parser before this handler runs.
        val humanAmount = IntegerArgumentType.getInteger(ctx, "amount").toLong()
        // Converts whole units to the raw unit used by EconomyBridge, e.g. /pay Alex 25 gives
        // 2500. Even the largest int times 100 fits in a Long.
        val rawAmount = humanAmount * 100  // En centimes

        // This runs before the economy check, so a self-payment gets this message even while the
        // economy is unavailable.
        if (sender.method_5667() == target.method_5667()) {
            sender.method_43496(PREFIX.method_27661().method_10852(class_2561.method_43470("Vous ne pouvez pas vous payer vous-meme !").method_27692(class_124.field_1061)))
            return 0
        }

        if (!EconomyBridge.isAvailable()) {
            sender.method_43496(PREFIX.method_27661().method_10852(class_2561.method_43470("Le systeme d'economie n'est pas disponible.").method_27692(class_124.field_1061)))
            return 0
        }

        // The failure message shows the sender's current balance, formatted from the same raw unit
        // as rawAmount.
        if (!EconomyBridge.hasEnough(sender, rawAmount)) {
            val bal = EconomyBridge.getBalance(sender)
            sender.method_43496(PREFIX.method_27661().method_10852(
                class_2561.method_43470("Solde insuffisant ! Vous avez ").method_27692(class_124.field_1061)
            ).method_10852(class_2561.method_43470(EconomyBridge.formatBalance(bal)).method_27692(class_124.field_1065)
            ).method_10852(class_2561.method_43470(" Pokedollars.").method_27692(class_124.field_1061)))
            return 0
        }

        // withdraw is still checked after hasEnough, because it can return false on its own.
        val success = EconomyBridge.withdraw(sender, rawAmount)
        if (!success) {
            sender.method_43496(PREFIX.method_27661().method_10852(class_2561.method_43470("Erreur lors du retrait. Reessayez plus tard.").method_27692(class_124.field_1061)))
            return 0
        }

        // The money is taken from the sender before it is given to the target, so a failed deposit
        // leaves the sum held by neither player until the next step runs.
        val deposited = EconomyBridge.deposit(target, rawAmount)
        if (!deposited) {
            // Gives the withdrawn rawAmount back to the sender. The result of this deposit is not
            // checked, and the sender only sees the cancellation message.
            EconomyBridge.deposit(sender, rawAmount)
            sender.method_43496(PREFIX.method_27661().method_10852(class_2561.method_43470("Erreur lors du transfert. La transaction a ete annulee.").method_27692(class_124.field_1061)))
            return 0
        }

        // formatBalance receives the raw amount, in the same unit that getBalance returns, not
        // humanAmount.
        val formatted = EconomyBridge.formatBalance(rawAmount)
        sender.method_43496(
            PREFIX.method_27661()
                .method_10852(class_2561.method_43470("Vous avez envoye ").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(formatted).method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(" Pokedollars a ").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(target.method_5477().string).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" !").method_27692(class_124.field_1060))
        )

        // The target is told only after both the withdrawal and the deposit have succeeded.
        target.method_43496(
            PREFIX.method_27661()
                .method_10852(class_2561.method_43470("Vous avez recu ").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(formatted).method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(" Pokedollars de ").method_27692(class_124.field_1060))
                .method_10852(class_2561.method_43470(sender.method_5477().string).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" !").method_27692(class_124.field_1060))
        )

        // Brigadier treats the returned int as the command result, so 1 marks success and each
        // early return of 0 marks a rejection.
        return 1
    }

    // ══════════════════════════════════════════════════════════════
    //  BALANCE
    // ══════════════════════════════════════════════════════════════
    private fun balance(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()

        if (!EconomyBridge.isAvailable()) {
            player.method_43496(PREFIX.method_27661().method_10852(class_2561.method_43470("Le systeme d'economie n'est pas disponible.").method_27692(class_124.field_1061)))
            return 0
        }

        // The balance is read in raw units and shown only after formatBalance has formatted it.
        val bal = EconomyBridge.getBalance(player)
        val formatted = EconomyBridge.formatBalance(bal)

        player.method_43496(
            PREFIX.method_27661()
                .method_10852(class_2561.method_43470("Solde : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(formatted).method_27695(class_124.field_1065, class_124.field_1067))
                .method_10852(class_2561.method_43470(" Pokedollars").method_27692(class_124.field_1054))
        )

        return 1
    }

    // ══════════════════════════════════════════════════════════════
    //  PLAYED
    // ══════════════════════════════════════════════════════════════
    private fun played(ctx: CommandContext<class_2168>): Int {
        val player = ctx.source.method_9207()
        // The profile is looked up by the same method_5667 value that pay compares, so both
        // commands identify players the same way.
        val totalMinutes = PlayerProfileManager.getCurrentPlaytimeMinutes(player.method_5667())

        // Formatage lisible
        val days = totalMinutes / 1440
        // Takes the minutes left after whole days (1440 per day) and turns them into hours, e.g.
        // 1505 minutes gives 1 day, 65 leftover minutes, 1 hour and 5 minutes.
        val hours = (totalMinutes % 1440) / 60
        val minutes = totalMinutes % 60

        val timeString = buildString {
            if (days > 0) append("${days}j ")
            // Hours are printed whenever days are, even if they are zero. For example, 1440 gives
            // "1j 0h 0min", 1505 gives "1j 1h 5min" and 45 gives only "45min".
            if (hours > 0 || days > 0) append("${hours}h ")
            append("${minutes}min")
        }

        player.method_43496(
            PREFIX.method_27661()
                .method_10852(class_2561.method_43470("Temps de jeu : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(timeString).method_27695(class_124.field_1075, class_124.field_1067))
        )

        return 1
    }
}
