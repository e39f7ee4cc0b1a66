// Stand-in for the Common Economy API's transaction result.
package eu.pb4.common.economy.api;

public record EconomyTransaction(boolean isSuccessful, long finalBalance) {
}
