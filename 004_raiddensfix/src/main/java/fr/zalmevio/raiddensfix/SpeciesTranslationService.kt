package fr.zalmevio.raiddensfix

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import org.slf4j.LoggerFactory

/**
 * Loads French Pokemon species names from the Cobblemon lang file (fr_fr.json)
 * and provides English→French translation lookups.
 *
 * Species entries in the lang file have keys of the form:
 *   "cobblemon.species.<showdownId>.name"
 */
object SpeciesTranslationService {
    private val LOGGER = LoggerFactory.getLogger("RaidDensFix")
    private const val LANG_PATH = "assets/cobblemon/lang/fr_fr.json"
    private const val SPECIES_KEY_PREFIX = "cobblemon.species."
    private const val SPECIES_KEY_SUFFIX = ".name"

    // showdownId → French name
    private val showdownIdToFrench = mutableMapOf<String, String>()
    // English species name → French name (populated after PokemonSpecies is available)
    private val englishToFrench = mutableMapOf<String, String>()
    /**
     * Keys keep their exact case. getFrenchName checks this map first and falls back to the
     * lowercase map; translateInString uses only this one.
     */
    private val englishExactToFrench = mutableMapOf<String, String>()

    /**
     * Becomes true only after the lang file is parsed. While false, buildEnglishMap does nothing
     * and translateInString returns its input unchanged.
     */
    var loaded = false
        private set

    fun load() {
        try {
            // Resolved on the classpath, so the file is found only if a loaded jar ships it.
            val resource = javaClass.classLoader.getResourceAsStream(LANG_PATH)
            if (resource == null) {
                LOGGER.warn("[RaidDensFix] Could not find {} on classpath, French translation disabled", LANG_PATH)
                return
            }

            val type = object : TypeToken<Map<String, String>>() {}.type
            val langMap: Map<String, String> = resource.use { stream ->
                InputStreamReader(stream, StandardCharsets.UTF_8).use { reader ->
                    Gson().fromJson(reader, type)
                }
            }

            var count = 0
            for ((key, frenchName) in langMap) {
                if (key.startsWith(SPECIES_KEY_PREFIX) && key.endsWith(SPECIES_KEY_SUFFIX)) {
                    // For example, "cobblemon.species.bulbasaur.name" gives the id "bulbasaur".
                    val showdownId = key.removePrefix(SPECIES_KEY_PREFIX).removeSuffix(SPECIES_KEY_SUFFIX)
                    showdownIdToFrench[showdownId] = frenchName
                    count++
                }
            }

            LOGGER.info("[RaidDensFix] Loaded {} French species names from lang file", count)
            loaded = true
        } catch (e: Exception) {
            // On failure, loaded stays false, and entries added before the error remain in
            // showdownIdToFrench.
            LOGGER.error("[RaidDensFix] Failed to load French translations: {}", e.message, e)
        }
    }

    /**
     * Builds the English→French mapping using PokemonSpecies from Cobblemon.
     * Does nothing if the French names were not loaded.
     */
    fun buildEnglishMap() {
        if (!loaded) return
        try {
            val species = com.cobblemon.mod.common.api.pokemon.PokemonSpecies.species
            var mapped = 0
            for (sp in species) {
                val showdownId = sp.showdownId()
                val frenchName = showdownIdToFrench[showdownId]
                if (frenchName != null) {
                    val englishName = sp.name // Cobblemon Species has 'name' field
                    // Names that differ only in case share one lowercase key, and the last species
                    // iterated wins.
                    englishToFrench[englishName.lowercase()] = frenchName
                    englishExactToFrench[englishName] = frenchName
                    mapped++
                }
            }
            LOGGER.info("[RaidDensFix] Mapped {} English→French species names", mapped)
        } catch (e: Exception) {
            LOGGER.error("[RaidDensFix] Failed to build English→French map: {}", e.message, e)
        }
    }

    /**
     * Returns the French name for a given English species name.
     * Returns the original name if no translation found.
     */
    fun getFrenchName(englishName: String): String {
        // Lookup order is exact case, then lowercase, then the input returned unchanged.
        return englishExactToFrench[englishName]
            ?: englishToFrench[englishName.lowercase()]
            ?: englishName
    }

    /**
     * Translates English species names embedded in a string.
     * Replaces known English species names with their French equivalents.
     */
    fun translateInString(text: String): String {
        if (!loaded || englishExactToFrench.isEmpty()) return text
        var result = text
        // Plain substring replacement applied one entry after another, longest name first, so a
        // name that is part of a longer species name (Klink in Klinklang) is not replaced inside
        // it; inside any other word it is. Text already replaced can be matched again by a later
        // entry.
        for ((english, french) in englishExactToFrench.entries.sortedByDescending { it.key.length }) {
            result = result.replace(english, french)
        }
        return result
    }
}
