package com.evtator.pokemonleague.economy

import com.evtator.pokemonleague.PokemonLeagueMod
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CompletableFuture
import net.minecraft.class_3222

object ImpactorBridge {

    private var economyAvailable = false
    private var economyService: Any? = null
    private var primaryCurrency: Any? = null

    fun initialize() {
        try {
            // Load Impactor through the context classloader
            val classLoader = Thread.currentThread().contextClassLoader
            val impactorImpl = Class.forName("net.impactdev.impactor.api.Impactor", true, classLoader)

            val instance = impactorImpl.getMethod("instance").invoke(null)

            val services = impactorImpl.getMethod("services").invoke(instance)

            // Get EconomyService class
            val economyServiceClass = Class.forName("net.impactdev.impactor.api.economy.EconomyService")

            // Try to provide/get the economy service
            val provideMethod = services.javaClass.getMethod("provide", Class::class.java)
            economyService = provideMethod.invoke(services, economyServiceClass)

            // Get primary currency
            val currencies = economyService!!.javaClass.getMethod("currencies").invoke(economyService)
            primaryCurrency = currencies.javaClass.getMethod("primary").invoke(currencies)

            economyAvailable = true
            PokemonLeagueMod.LOGGER.info("Impactor Economy integration enabled")

        } catch (e: ClassNotFoundException) {
            PokemonLeagueMod.LOGGER.info("Impactor not found, economy features disabled (free entry)")
            economyAvailable = false
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.warn("Failed to initialize Impactor integration: ${e.message}")
            economyAvailable = false
        }
    }

    fun isAvailable(): Boolean = economyAvailable

    fun getBalance(player: class_3222): Int {
        if (!economyAvailable || economyService == null) {
            return Integer.MAX_VALUE // Unlimited if Impactor not available (free entry)
        }

        return try {
            val uuid = player.method_5667()
            val account = getAccount(uuid) ?: return Integer.MAX_VALUE

            val balance = getBalanceFromAccount(account) ?: return Integer.MAX_VALUE
            balance.toInt()
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to get player balance: ${e.message}")
            Integer.MAX_VALUE
        }
    }

    fun withdraw(player: class_3222, amount: Int): Boolean {
        if (!economyAvailable || economyService == null) {
            return true // No economy means free entry
        }

        return try {
            val uuid = player.method_5667()
            val account = getAccount(uuid) ?: return true // No account means free entry

            // Check balance first
            val balance = getBalanceFromAccount(account) ?: return true
            if (balance.toInt() < amount) {
                return false // Insufficient funds
            }

            // Withdraw the amount - try all possible method signatures
            val bigDecimalAmount = BigDecimal(amount)
            val methods = account.javaClass.methods.filter { it.name == "withdraw" }

            for (method in methods) {
                try {
                    val paramTypes = method.parameterTypes
                    when {
                        // withdraw(BigDecimal)
                        paramTypes.size == 1 && paramTypes[0] == BigDecimal::class.java -> {
                            val result = method.invoke(account, bigDecimalAmount)
                            return isTransactionSuccessful(result)
                        }
                        // withdraw(currency, amount)
                        paramTypes.size == 2 -> {
                            val result = method.invoke(account, primaryCurrency, bigDecimalAmount)
                            return isTransactionSuccessful(result)
                        }
                    }
                } catch (e: Exception) {
                    // Try next method
                    continue
                }
            }

            // If we get here, no compatible withdraw method found
            PokemonLeagueMod.LOGGER.warn("Could not find compatible withdraw method")
            true // No economy means free entry

        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to withdraw from player account: ${e.message}")
            true // On error, allow (no economy means free entry)
        }
    }

    fun deposit(player: class_3222, amount: Int): Boolean {
        if (!economyAvailable || economyService == null) {
            return true // No economy means free entry
        }

        return try {
            val uuid = player.method_5667()
            val account = getAccount(uuid) ?: return true // No account means free entry

            val bigDecimalAmount = BigDecimal(amount)
            val methods = account.javaClass.methods.filter { it.name == "deposit" }

            for (method in methods) {
                try {
                    val paramTypes = method.parameterTypes
                    when {
                        // deposit(BigDecimal)
                        paramTypes.size == 1 && paramTypes[0] == BigDecimal::class.java -> {
                            val result = method.invoke(account, bigDecimalAmount)
                            return isTransactionSuccessful(result)
                        }
                        // deposit(currency, amount)
                        paramTypes.size == 2 -> {
                            val result = method.invoke(account, primaryCurrency, bigDecimalAmount)
                            return isTransactionSuccessful(result)
                        }
                    }
                } catch (e: Exception) {
                    // Try next method
                    continue
                }
            }

            // If we get here, no compatible deposit method found
            PokemonLeagueMod.LOGGER.warn("Could not find compatible deposit method")
            true // No economy means free entry

        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to deposit to player account: ${e.message}")
            true // On error, allow (no economy means free entry)
        }
    }

    // Helper function to get account from economy service
    private fun getAccount(uuid: UUID): Any? {
        return try {
            // First single-argument account(...) method
            val accountMethod = economyService!!.javaClass.methods.find { it.name == "account" && it.parameterTypes.size == 1 }
                ?: return null

            val result = accountMethod.invoke(economyService, uuid) ?: return null
            when {
                // Block and get the result
                result is CompletableFuture<*> -> result.join()
                // Might be Optional
                result.javaClass.name.contains("Optional") -> {
                    val optionMethod = result.javaClass.getMethod("orElse", Any::class.java)
                    optionMethod.invoke(result, null)
                }
                else -> result
            }
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to get account: ${e.message}")
            null
        }
    }

    // Helper function to get balance from account
    private fun getBalanceFromAccount(account: Any): BigDecimal? {
        return try {
            val balanceMethods = account.javaClass.methods.filter { it.name == "balance" }
            for (method in balanceMethods) {
                try {
                    val paramTypes = method.parameterTypes
                    val result = when {
                        // balance()
                        paramTypes.isEmpty() -> method.invoke(account)
                        // balance(currency)
                        paramTypes.size == 1 && primaryCurrency != null -> method.invoke(account, primaryCurrency)
                        else -> continue
                    }

                    return when (result) {
                        is BigDecimal -> result
                        is Number -> BigDecimal(result.toDouble())
                        else -> {
                            // Might be a Value object, try toBigDecimal()
                            val toBigDecimalMethod = result?.javaClass?.methods?.find { it.name == "toBigDecimal" }
                            toBigDecimalMethod?.invoke(result) as? BigDecimal
                        }
                    }
                } catch (e: Exception) {
                    continue
                }
            }
            null
        } catch (e: Exception) {
            PokemonLeagueMod.LOGGER.error("Failed to get balance: ${e.message}")
            null
        }
    }

    // Helper function to check if transaction was successful
    private fun isTransactionSuccessful(result: Any?): Boolean {
        if (result == null) return false

        return try {
            // successful(); without it, or without a Boolean answer, assume success
            val successfulMethod = result.javaClass.methods.find { it.name == "successful" && it.parameterTypes.isEmpty() }
            successfulMethod?.invoke(result) as? Boolean ?: true
        } catch (e: Exception) {
            true // On error, allow (no economy means free entry)
        }
    }
}
