/*
 * Swaps the species name that TurnInGui.createPokemonItem reads through Species.getName() for the
 * name SpeciesTranslationService gives, so the item built there shows it.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.pokemon.Species;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com/cobblehunts/gui/TurnInGui", remap = false)
public class CobbleHuntsTurnInTranslationMixin {

    /**
     * No ordinal is given, so every getName() call in createPokemonItem goes through this method.
     */
    @Redirect(
            method = "createPokemonItem(Lcom/cobblemon/mod/common/pokemon/Pokemon;Z)Lnet/minecraft/class_1799;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/pokemon/Species;getName()Ljava/lang/String;"
            )
    )
    private String raiddensfix_turnInFrenchSpecies(Species species) {
        String englishName = species.getName();
        return SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
    }
}
