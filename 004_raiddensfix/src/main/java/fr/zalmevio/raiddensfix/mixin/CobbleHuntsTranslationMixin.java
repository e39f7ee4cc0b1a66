/*
 * Translates the species shown on active and preview hunt items built by HuntsGuiUtils. Each of
 * the two redirects replaces the second getSpecies() call of its method. Both share
 * translateSpecies, which converts the entry's id to the capitalized form used for the lookup and
 * converts the result back.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblehunts.utils.HuntPokemonEntry;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com/cobblehunts/gui/huntsgui/HuntsGuiUtils", remap = false)
public class CobbleHuntsTranslationMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    /**
     * Ordinal 1 targets only the second getSpecies() call in createActivePokemonItem, so the first
     * call still returns the raw id.
     */
    @Redirect(
        method = "createActivePokemonItem(Lcom/cobblehunts/HuntInstance;Ljava/lang/String;Ljava/lang/Long;)Lnet/minecraft/class_1799;",
        at = @At(
            value = "INVOKE",
            target = "Lcom/cobblehunts/utils/HuntPokemonEntry;getSpecies()Ljava/lang/String;",
            ordinal = 1
        )
    )
    private String raiddensfix_activeFrenchSpecies(HuntPokemonEntry entry) {
        return translateSpecies(entry.getSpecies());
    }

    /**
     * Ordinal 1 targets only the second getSpecies() call in createPreviewPokemonItem, so the
     * first call still returns the raw id.
     */
    @Redirect(
        method = "createPreviewPokemonItem(Lcom/cobblehunts/HuntInstance;Ljava/lang/String;)Lnet/minecraft/class_1799;",
        at = @At(
            value = "INVOKE",
            target = "Lcom/cobblehunts/utils/HuntPokemonEntry;getSpecies()Ljava/lang/String;",
            ordinal = 1
        )
    )
    private String raiddensfix_previewFrenchSpecies(HuntPokemonEntry entry) {
        return translateSpecies(entry.getSpecies());
    }

    /**
     * Only the first character is uppercased before the lookup, so "pikachu" is looked up as
     * "Pikachu". A changed result gets its first character lowercased to match the id's style;
     * otherwise the original id is returned untouched. An empty id throws on substring(0, 1).
     */
    private static String translateSpecies(String speciesId) {
        String englishName = speciesId.substring(0, 1).toUpperCase() + speciesId.substring(1);
        String frenchName = SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
        if (!englishName.equals(frenchName)) {
            return frenchName.substring(0, 1).toLowerCase() + frenchName.substring(1);
        }
        return speciesId;
    }
}
