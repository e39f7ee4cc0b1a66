/*
 * Swaps the species name that HuntPCGui.generateLayout reads through Species.getName() for the
 * name SpeciesTranslationService gives, so the layout built there shows it.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.pokemon.Species;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "com/cobblehunts/gui/HuntPCGui", remap = false)
public class CobbleHuntsPCTranslationMixin {

    /**
     * No ordinal is given, so every getName() call in generateLayout goes through this method.
     */
    @Redirect(
            method = "generateLayout(Lnet/minecraft/class_3222;ILjava/lang/String;Ljava/lang/Integer;)Ljava/util/List;",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/pokemon/Species;getName()Ljava/lang/String;"
            )
    )
    private String raiddensfix_pcFrenchSpecies(Species species) {
        String englishName = species.getName();
        return SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
    }
}
