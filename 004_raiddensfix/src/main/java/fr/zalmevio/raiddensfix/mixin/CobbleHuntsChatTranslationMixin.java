/*
 * Swaps the species name that CatchingTracker.handlePokemonCaptured reads through
 * Species.getName() for the name SpeciesTranslationService gives, so the text built there uses it.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.pokemon.Species;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com/cobblehunts/utils/CatchingTracker", remap = false)
public class CobbleHuntsChatTranslationMixin {

    /**
     * No ordinal is given, so every getName() call in handlePokemonCaptured goes through this
     * method.
     */
    @Redirect(
            method = "handlePokemonCaptured(Lnet/minecraft/class_3222;Lcom/cobblemon/mod/common/pokemon/Pokemon;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/pokemon/Species;getName()Ljava/lang/String;"
            )
    )
    private String raiddensfix_chatFrenchSpecies(Species species) {
        String englishName = species.getName();
        return SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
    }
}
