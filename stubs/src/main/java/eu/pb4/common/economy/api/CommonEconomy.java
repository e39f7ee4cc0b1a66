// Stand-in for the Common Economy API (the economy behind GUIShop): accounts per player and currency, with real balances.
package eu.pb4.common.economy.api;

import net.minecraft.class_1657;
import net.minecraft.class_2960;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CommonEconomy {
    /** currency id -> player -> account; currencies in the order they were first named */
    private static final Map<class_2960, Map<UUID, EconomyAccount>> ACCOUNTS = new LinkedHashMap<>();

    private CommonEconomy() {}

    /** The player's account in that currency, opened at 0 when first asked for. */
    private static EconomyAccount getAccount(UUID player, class_2960 currency) {
        return ACCOUNTS.computeIfAbsent(currency, c -> new LinkedHashMap<>())
            .computeIfAbsent(player, p -> new EconomyAccount(p, currency));
    }

    public static EconomyAccount getAccount(class_1657 player, class_2960 currency) {
        return getAccount(player.method_5667(), currency);
    }

    /** The player's accounts in every currency the economy holds. */
    public static Collection<EconomyAccount> getAccounts(class_1657 player) {
        List<EconomyAccount> accounts = new ArrayList<>();
        for (class_2960 currency : new ArrayList<>(ACCOUNTS.keySet())) accounts.add(getAccount(player, currency));
        return accounts;
    }
}
