// Stand-in for the Common Economy API's account: one balance in hundredths, which never goes below zero.
package eu.pb4.common.economy.api;

import net.minecraft.class_2960;

import java.util.UUID;

/**
 * Keeps the balance in a plain field in memory, whereas the real library's account is an interface
 * that each economy provider implements.
 */
public final class EconomyAccount {
    private final UUID owner;
    private final class_2960 currency;
    private long balance;

    EconomyAccount(UUID owner, class_2960 currency) {
        this.owner = owner;
        this.currency = currency;
    }

    public UUID owner() { return owner; }
    public class_2960 currency() { return currency; }
    public long balance() { return balance; }

    public void setBalance(long value) { balance = value; }

    public EconomyTransaction canIncreaseBalance(long value) { return new EconomyTransaction(value >= 0, balance); }

    public EconomyTransaction canDecreaseBalance(long value) { return new EconomyTransaction(value >= 0 && balance >= value, balance); }

    public EconomyTransaction increaseBalance(long value) {
        EconomyTransaction check = canIncreaseBalance(value);
        if (check.isSuccessful()) balance += value;
        return new EconomyTransaction(check.isSuccessful(), balance);
    }

    public EconomyTransaction decreaseBalance(long value) {
        EconomyTransaction check = canDecreaseBalance(value);
        if (check.isSuccessful()) balance -= value;
        return new EconomyTransaction(check.isSuccessful(), balance);
    }
}
