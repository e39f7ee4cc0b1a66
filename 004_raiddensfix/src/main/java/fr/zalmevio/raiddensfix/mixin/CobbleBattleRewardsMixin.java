/*
 * Replaces the species name that CobbleBattleRewards.applyPlaceholders reads through
 * Species.getName() with the name SpeciesTranslationService returns, so the placeholder text built
 * there carries the translated name.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.pokemon.Species;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * CobbleBattleRewards mixin — translates species names to French.
 *
 * Target: CobbleBattleRewards.applyPlaceholders():
 *   INVOKE Species.getName() → String
 *
 * Substitutes the English species name with the French equivalent given by
 * SpeciesTranslationService. A successful translation is debug-logged.
 */
@Mixin(targets = "com/cobblebattlerewards/CobbleBattleRewards", remap = false)
public class CobbleBattleRewardsMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    /**
     * No ordinal is given, so every Species.getName() call inside applyPlaceholders is redirected,
     * and each one returns the translated name.
     */
    @Redirect(
        method = "applyPlaceholders(Ljava/lang/String;Lnet/minecraft/class_3222;Lcom/cobblebattlerewards/CobbleBattleRewards$BattleState;Lcom/cobblebattlerewards/utils/Reward;Ljava/lang/String;)Ljava/lang/String;",
        at = @At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/pokemon/Species;getName()Ljava/lang/String;"
        )
    )
    private String raiddensfix_getFrenchSpeciesName(Species species) {
        String englishName = species.getName();
        String frenchName = SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
        // A log line is written only when the service returned a different string; when the name
        // comes back unchanged, nothing is logged and the English name is used as is.
        if (!englishName.equals(frenchName)) {
            LOGGER.debug("[RaidDensFix] Translated species: {} → {}", englishName, frenchName);
        }
        return frenchName;
    }
}
