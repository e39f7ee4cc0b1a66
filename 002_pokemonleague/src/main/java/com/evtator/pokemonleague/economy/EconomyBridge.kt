/*
 * Connects the mod to whichever economy mod is present at runtime, either Common Economy API or
 * Impactor. It reaches both only through reflection, looking up their classes and methods by name.
 * initialize must run first. It picks one backend, stores that backend's handles in the private
 * fields, and sets economyType. After that, the public getBalance, withdraw, deposit and hasEnough
 * calls branch on economyType to the matching private helpers. Those helpers catch their own
 * failures and report them as a zero balance or as false.
 */
package com.evtator.pokemonleague.economy

import com.evtator.pokemonleague.PokemonLeagueMod
import java.lang.reflect.Method
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CompletableFuture
import net.minecraft.class_2960
import net.minecraft.class_3222

object EconomyBridge {
    /**
     * NONE is free mode: the balance counts as unlimited and every withdraw or deposit reports
     * success.
     */
    enum class EconomyType { NONE, COMMON_ECONOMY, IMPACTOR }

    /**
     * Starts as NONE, so any call made before initialize behaves as free mode.
     */
    var economyType: EconomyType = EconomyType.NONE
        private set

    /**
     * Set by tryInitCommonEconomy and read by getCommonEconomyAccount; stays null when that API
     * was not loaded, and the account lookup then returns null.
     */
    private var commonEconomyClass: Class<*>? = null
    private var defaultCurrencyId: Any? = null
    /**
     * Raw Common Economy amounts carry two subunit digits; formatBalance splits them with this
     * value, so a raw 150 is shown as 1,50.
     */
    private const val COMMON_ECONOMY_MULTIPLIER = 100L

    /**
     * Both set only by a successful tryInitImpactor. getImpactorAccount dereferences the service
     * with !!, which holds because the Impactor helpers are reached only when economyType is
     * IMPACTOR.
     */
    private var impactorService: Any? = null
    private var impactorCurrency: Any? = null

    fun initialize() {
        // Common Economy is tried first, so when both mods are present Impactor is never used.
        if (tryInitCommonEconomy()) {
            economyType = EconomyType.COMMON_ECONOMY
            PokemonLeagueMod.LOGGER.info("Economy integration enabled: Common Economy API (GUIShop)")
            return
        }
        if (tryInitImpactor()) {
            economyType = EconomyType.IMPACTOR
            PokemonLeagueMod.LOGGER.info("Economy integration enabled: Impactor")
            return
        }
        economyType = EconomyType.NONE
        PokemonLeagueMod.LOGGER.info("No economy mod found - economy features disabled (free mode)")
    }

    private fun tryInitCommonEconomy(): Boolean {
        return try {
            // Use thread context classloader
            val classLoader = Thread.currentThread().contextClassLoader
            // A ClassNotFoundException here means the API is absent; it is caught on its own so
            // that it logs at info level rather than as a warning.
            commonEconomyClass = Class.forName("eu.pb4.common.economy.api.CommonEconomy", true, classLoader)
            defaultCurrencyId = class_2960.method_12829("guishop:default")
            PokemonLeagueMod.LOGGER.info("Common Economy API found")
            true
        } catch (e: ClassNotFoundException) {
            PokemonLeagueMod.LOGGER.info("Common Economy API not found (ClassNotFoundException)")
            false
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.warn("Failed to init Common Economy: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun tryInitImpactor(): Boolean {
        return try {
            val classLoader = Thread.currentThread().contextClassLoader
            val impactorClass = Class.forName("net.impactdev.impactor.api.Impactor", true, classLoader)
            // Walks the chain Impactor.instance() (static, so null receiver), then services(),
            // then provide(EconomyService), then currencies(), then primary(). Any missing method
            // throws and ends in the generic catch, leaving Impactor unused.
            val impactor = impactorClass.getMethod("instance").invoke(null)
            val services = impactorClass.getMethod("services").invoke(impactor)
            // The single-argument forName resolves through this class's own loader, not the
            // context loader used just above.
            val economyServiceClass = Class.forName("net.impactdev.impactor.api.economy.EconomyService")
            impactorService = services.javaClass.getMethod("provide", Class::class.java)
                .invoke(services, economyServiceClass)
            val currencies = impactorService!!.javaClass.getMethod("currencies")
                .invoke(impactorService)
            impactorCurrency = currencies.javaClass.getMethod("primary").invoke(currencies)
            true
        } catch (e: ClassNotFoundException) { false }
        catch (e: Exception) {
            PokemonLeagueMod.LOGGER.warn("Failed to init Impactor: ${e.message}")
            false
        }
    }

    fun isAvailable(): Boolean = economyType != EconomyType.NONE

    fun getBalance(player: class_3222): Long {
        return when (economyType) {
            EconomyType.COMMON_ECONOMY -> getCommonEconomyBalance(player)
            EconomyType.IMPACTOR -> getImpactorBalance(player)
            // Long.MAX_VALUE makes hasEnough true for any amount in free mode.
            EconomyType.NONE -> Long.MAX_VALUE
        }
    }

    /**
     * Format a raw economy balance into a display string (e.g. "200 000,00").
     * The raw value is scaled by 100 (cents-like subunit).
     * We divide by the multiplier ONLY for display purposes.
     */
    fun formatBalance(rawBalance: Long): String {
        // Integer division and remainder split the raw value. For example, 123456 gives whole
        // 123456 / 100 = 1234 and decimals 56, which renders as "1 234,56" with the French
        // grouping separator.
        val whole = rawBalance / COMMON_ECONOMY_MULTIPLIER
        val decimals = rawBalance % COMMON_ECONOMY_MULTIPLIER
        return "${NumberFormat.getIntegerInstance(Locale.FRANCE).format(whole)},${String.format("%02d", decimals)}"
    }

    fun withdraw(player: class_3222, amount: Long): Boolean {
        // Zero or negative amounts count as success without touching any backend.
        if (amount <= 0) return true
        return when (economyType) {
            EconomyType.COMMON_ECONOMY -> commonEconomyWithdraw(player, amount)
            // The Impactor helpers take an Int, so the amount is narrowed with toInt.
            EconomyType.IMPACTOR -> impactorWithdraw(player, amount.toInt())
            EconomyType.NONE -> true
        }
    }

    fun deposit(player: class_3222, amount: Long): Boolean {
        if (amount <= 0) return true
        return when (economyType) {
            EconomyType.COMMON_ECONOMY -> commonEconomyDeposit(player, amount)
            EconomyType.IMPACTOR -> impactorDeposit(player, amount.toInt())
            EconomyType.NONE -> true
        }
    }

    fun hasEnough(player: class_3222, amount: Long): Boolean {
        // Backends return 0 when the balance cannot be read, so any positive amount then fails
        // this check.
        return getBalance(player) >= amount
    }

    private fun getCommonEconomyBalance(player: class_3222): Long {
        return try {
            // A missing account reads as a zero balance.
            val account = getCommonEconomyAccount(player) ?: return 0L
            // balance() is expected to return a raw Long in subunits; any other type fails the
            // cast and lands in the catch, which returns 0.
            account.javaClass.getMethod("balance").invoke(account) as Long
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to get Common Economy balance: ${e.message}")
            0L
        }
    }

    private fun commonEconomyWithdraw(player: class_3222, amount: Long): Boolean {
        return try {
            val account = getCommonEconomyAccount(player) ?: return false
            // canDecreaseBalance is checked through its isSuccessful result before decreaseBalance
            // is called, so the decrease is attempted only when that check passes.
            val canDecrease = account.javaClass.getMethod("canDecreaseBalance", Long::class.java)
                .invoke(account, amount)
            if (!(canDecrease.javaClass.getMethod("isSuccessful").invoke(canDecrease) as Boolean)) {
                return false
            }
            val result = account.javaClass.getMethod("decreaseBalance", Long::class.java)
                .invoke(account, amount)
            (result.javaClass.getMethod("isSuccessful").invoke(result) as Boolean)
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to withdraw via Common Economy: ${e.message}")
            false
        }
    }

    private fun commonEconomyDeposit(player: class_3222, amount: Long): Boolean {
        return try {
            val account = getCommonEconomyAccount(player) ?: return false
            // Deposits skip any pre-check; only the isSuccessful result of increaseBalance decides
            // the outcome.
            val result = account.javaClass.getMethod("increaseBalance", Long::class.java)
                .invoke(account, amount)
            (result.javaClass.getMethod("isSuccessful").invoke(result) as Boolean)
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to deposit via Common Economy: ${e.message}")
            false
        }
    }

    /**
     * Resolves the player's account or returns null. The callers treat null as a zero balance or
     * as a failed transaction.
     */
    private fun getCommonEconomyAccount(player: class_3222): Any? {
        try {
            val commonEconomy = commonEconomyClass ?: return null

            // Try getAccounts(player) first; the result is used only if it is a Collection holding
            // an account in the default currency
            val getAccountsMethod = commonEconomy.methods.firstOrNull {
                // Methods are matched by name and parameter count only, and are invoked with a
                // null receiver, so they are called as static methods.
                it.name == "getAccounts" && it.parameterCount == 1
            }
            if (getAccountsMethod != null) {
                try {
                    val accounts = getAccountsMethod.invoke(null, player) as? Collection<*>
                    // An account is picked only when its currency() equals defaultCurrencyId;
                    // otherwise the code falls through to the per-currency lookup.
                    accounts?.firstOrNull { it?.javaClass?.getMethod("currency")?.invoke(it) == defaultCurrencyId }?.let { return it }
                } catch (e: Exception) {
                    PokemonLeagueMod.LOGGER.warn("getAccounts failed: ${e.javaClass.simpleName}: ${e.message}")
                }
            }

            // Fallback: getAccount(player, currency id) with known currency IDs
            val getAccountMethod = commonEconomy.methods.firstOrNull {
                it.name == "getAccount" && it.parameterCount == 2
            } ?: run {
                PokemonLeagueMod.LOGGER.warn("No getAccount(2) method found in CommonEconomy")
                return null
            }

            // Each id is tried in this order, and the first non-null account wins; an exception
            // for one id just moves on to the next.
            val currencyIds = listOf(
                class_2960.method_12829("guishop:default"),
                class_2960.method_12829("guishop:money"),
                class_2960.method_12829("minecraft:default")
            )
            for (currencyId in currencyIds) {
                try {
                    val account = getAccountMethod.invoke(null, player, currencyId)
                    if (account != null) return account
                } catch (_: Exception) { /* try next */ }
            }
            PokemonLeagueMod.LOGGER.warn("No Common Economy account found for ${player.method_5477().string}")
            return null
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to get Common Economy account: ${e.javaClass.simpleName}: ${e.message}")
            return null
        }
    }

    // Impactor methods via reflection
    private fun getImpactorBalance(player: class_3222): Long {
        return try {
            val uuid = player.method_5667()
            // The BigDecimal balance is truncated by toLong, so 12.75 becomes 12.
            val impactorAccount = getImpactorAccount(uuid) ?: return 0L
            getImpactorBalanceFromAccount(impactorAccount)?.toLong() ?: 0L
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to get Impactor balance: ${e.message}")
            0L
        }
    }

    private fun impactorWithdraw(player: class_3222, amount: Int): Boolean {
        return try {
            val uuid = player.method_5667()
            val account = getImpactorAccount(uuid) ?: return false
            val balance = getImpactorBalanceFromAccount(account) ?: return false
            // The balance is truncated to Int before the comparison, so a balance of 9.99 cannot
            // cover an amount of 10.
            if (balance.toInt() < amount) return false

            val amountBD = BigDecimal(amount)
            // account.withdraw(BigDecimal) or withdraw(Currency, BigDecimal)
            val withdrawMethods = account.javaClass.methods.filter { it.name == "withdraw" }
            for (m in withdrawMethods) {
                try {
                    val paramTypes = m.parameterTypes
                    if (paramTypes.size == 1 && paramTypes[0] == BigDecimal::class.java) {
                        val result = m.invoke(account, amountBD)
                        return isImpactorTransactionSuccessful(result)
                    } else if (paramTypes.size == 2) {
                        val result = m.invoke(account, impactorCurrency, amountBD)
                        return isImpactorTransactionSuccessful(result)
                    }
                } catch (_: Exception) {}
            }
            false
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to withdraw via Impactor: ${e.message}")
            false
        }
    }

    private fun impactorDeposit(player: class_3222, amount: Int): Boolean {
        return try {
            val uuid = player.method_5667()
            val account = getImpactorAccount(uuid) ?: return false
            val amountBD = BigDecimal(amount)
            // Same overload search as impactorWithdraw, but with no balance check before the
            // deposit.
            val depositMethods = account.javaClass.methods.filter { it.name == "deposit" }
            for (m in depositMethods) {
                try {
                    val paramTypes = m.parameterTypes
                    if (paramTypes.size == 1 && paramTypes[0] == BigDecimal::class.java) {
                        val result = m.invoke(account, amountBD)
                        return isImpactorTransactionSuccessful(result)
                    } else if (paramTypes.size == 2) {
                        val result = m.invoke(account, impactorCurrency, amountBD)
                        return isImpactorTransactionSuccessful(result)
                    }
                } catch (_: Exception) {}
            }
            false
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to deposit via Impactor: ${e.message}")
            false
        }
    }

    private fun getImpactorAccount(uuid: UUID): Any? {
        return try {
            // account(uuid) may return a CompletableFuture, which join blocks on, a type whose
            // class name contains "Optional", which orElse(null) unwraps, or the account itself.
            // Any exception gives null.
            val accountMethod = impactorService!!.javaClass.methods.firstOrNull {
                it.name == "account" && it.parameterTypes.size == 1
            } ?: return null
            val result = accountMethod.invoke(impactorService, uuid) ?: return null
            when (result) {
                is CompletableFuture<*> -> result.join()
                else -> {
                    val typeName = result.javaClass.name
                    if (typeName.contains("Optional")) {
                        result.javaClass.getMethod("orElse", Any::class.java).invoke(result, null)
                    } else result
                }
            }
        } catch (e: Exception) { null }
    }

    private fun getImpactorBalanceFromAccount(account: Any): BigDecimal? {
        return try {
            // Try balance() with no args, or balance(Currency)
            val balanceMethods = account.javaClass.methods.filter { it.name == "balance" }
            for (m in balanceMethods) {
                try {
                    val paramTypes = m.parameterTypes
                    // Only balance() with no arguments or balance(currency) with one argument is
                    // tried; other overloads are skipped with continue.
                    val result = if (paramTypes.isEmpty()) {
                        m.invoke(account)
                    } else if (paramTypes.size == 1 && impactorCurrency != null) {
                        m.invoke(account, impactorCurrency)
                    } else continue
                    return when (result) {
                        is BigDecimal -> result
                        is Number -> BigDecimal(result.toDouble())
                        else -> {
                            // Otherwise, a value type with a toBigDecimal method is converted by
                            // calling it; without such a method the result is null.
                            val toBD = result?.javaClass?.methods?.firstOrNull { it.name == "toBigDecimal" }
                            toBD?.invoke(result) as? BigDecimal
                        }
                    }
                } catch (_: Exception) {}
            }
            null
        } catch (e: Exception) { null }
    }

    private fun isImpactorTransactionSuccessful(result: Any?): Boolean {
        // A null result is a failure. A result with no successful() method, or one whose call
        // throws, counts as a success.
        if (result == null) return false
        return try {
            val successMethod: Method? = result.javaClass.methods.firstOrNull {
                it.name == "successful" && it.parameterTypes.isEmpty()
            }
            successMethod?.invoke(result) as? Boolean ?: true
        } catch (e: Exception) { true }
    }
}
