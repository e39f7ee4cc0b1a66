/*
 * Translates the species name that RaidCrystalBlock.startOrJoinRaid reads from
 * PokemonProperties.getSpecies(), so the text built there uses the name returned by
 * SpeciesTranslationService.
 */
package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.necro.raid.dens.common.blocks.block.RaidCrystalBlock;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = RaidCrystalBlock.class, remap = false)
public class RaidCrystalTranslationMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    /**
     * No ordinal is given, so every getSpecies() call in startOrJoinRaid is redirected.
     */
    @Redirect(
        method = "startOrJoinRaid(Lnet/minecraft/class_1657;Lnet/minecraft/class_2680;Lcom/necro/raid/dens/common/blocks/entity/RaidCrystalBlockEntity;Lnet/minecraft/class_1799;)Z",
        at = @At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/api/pokemon/PokemonProperties;getSpecies()Ljava/lang/String;"
        )
    )
    private String raiddensfix_translateConfirmSpecies(PokemonProperties properties) {
        String englishName = properties.getSpecies();
        // A null species is handed back as null without calling the service.
        if (englishName == null) {
            return null;
        }
        String frenchName = SpeciesTranslationService.INSTANCE.getFrenchName(englishName);
        // A log line is written only when the service returned a different string.
        if (!englishName.equals(frenchName)) {
            LOGGER.debug("[RaidDensFix] Translated crystal confirm species: {} -> {}", englishName, frenchName);
        }
        return frenchName;
    }
}
