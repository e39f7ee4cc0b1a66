package fr.zalmevio.raiddensfix.mixin;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.necro.raid.dens.common.raids.RewardHandler;

import fr.zalmevio.raiddensfix.SpeciesTranslationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the species name read when raid-dens executes its reward
 * completion commands, so the name is given in French.
 */
@Mixin(value = RewardHandler.class, remap = false)
public class RewardHandlerTranslationMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("RaidDensFix");

    /**
     * Replaces the species getter's result with its French translation.
     */
    @Redirect(
        method = "executeCompletionCommands(Lnet/minecraft/class_3222;Z)V",
        at = @At(value = "INVOKE", target = "Lcom/cobblemon/mod/common/api/pokemon/PokemonProperties;getSpecies()Ljava/lang/String;")
    )
    private String raiddensfix_translateRewardSpecies(PokemonProperties props) {
        // The redirect replaces the getter call, so the original value must be read here.
        String english = props.getSpecies();
        // Pass null through unchanged, so the translation service never receives null.
        if (english == null) return null;
        String french = SpeciesTranslationService.INSTANCE.getFrenchName(english);
        // Log only when the name actually changed.
        if (!english.equals(french)) {
            LOGGER.debug("[RaidDensFix] Translated reward command species: {} -> {}", english, french);
        }
        return french;
    }
}
