/*
 * Holds the league's settings as one serializable value and moves it to and from a JSON file in a
 * pokemonleague folder under the Fabric config directory. load reads that file, or on first run
 * writes a default instance and returns it. Any exception while reading or parsing is logged and
 * replaced by a fresh default, so callers always get a usable config. save creates the folder if
 * needed and writes pretty-printed JSON, logging instead of throwing on failure. Both go through
 * the same private Json instance and path helper, so whatever save writes is in the form load
 * reads back.
 */
package com.evtator.pokemonleague.config

import com.evtator.pokemonleague.PokemonLeagueMod
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader

/**
 * The serialization plugin generates the serializer that the companion's json uses. Every property
 * has a default, so any key missing from the file takes its default, and an empty object {}
 * decodes to the same value as LeagueConfig(). This also lets a property added later with a
 * default still load from an older file. hudPosition defaults to null and, because defaults are
 * encoded, is written out as an explicit null.
 */
@Serializable
data class LeagueConfig(
    val entryFee: Int = 5000,
    val spawnPosition: Position = Position("minecraft:overworld", 0.0, 64.0, 0.0),
    val hudPosition: Position? = null,
    val stages: List<StageConfig> = defaultStages(),
) {
    /**
     * Companion members act as static helpers. The only state kept is the shared json instance;
     * the path is rebuilt on every call.
     */
    companion object {
        /**
         * One Json instance is configured once and used for both decoding and encoding, so the
         * written format and the accepted format stay in step.
         */
        private val json = Json {
            // Writes indented, multi-line output so the file can be edited by hand. Decoding
            // accepts the file with or without this layout.
            prettyPrint = true
            // Keys in the file that match no property are skipped. Without this, a decode throws,
            // and load would discard the whole file for defaults because of one stray or
            // misspelled key.
            ignoreUnknownKeys = true
            // Without this, properties equal to their defaults are left out of the output. A saved
            // default config would then be written as an almost empty object, with no stages or
            // positions to edit.
            encodeDefaults = true
        }

        /**
         * Resolves the file name config.json inside a pokemonleague subfolder of the directory
         * FabricLoader reports as configDir. save creates that subfolder on demand.
         */
        private fun getConfigPath(): Path =
            FabricLoader.getInstance().configDir
                .resolve("pokemonleague")
                .resolve("config.json")

        /**
         * Returns the parsed file, or a default instance when the file is absent or cannot be
         * read. It never returns null, and no Exception escapes it. The file is not rewritten
         * after a successful load, so properties added since the file was saved only appear in it
         * after the next save.
         */
        fun load(): LeagueConfig {
            // The path is looked up inside load on each call, so it reflects configDir at that
            // moment.
            val path = getConfigPath()
            // The try covers both the read and the first-run branch. save catches its own
            // failures, so in practice the catch below handles read and parse errors.
            return try {
                // Only checks existence. A file that exists but cannot be read, such as a
                // directory with this name, fails in readText and falls to the catch.
                if (path.exists()) {
                    // Malformed JSON or a value of the wrong type, such as a string where entryFee
                    // expects an Int, throws SerializationException and goes to the catch. Keys
                    // that are missing only take their defaults and do not throw.
                    json.decodeFromString<LeagueConfig>(path.readText())
                } else {
                    // First run: one default instance is built, written out, then returned. The
                    // caller gets exactly what was saved.
                    val default = LeagueConfig()
                    // If writing fails, save only logs the error. load still returns the default,
                    // and the next load finds no file and tries to write it again.
                    save(default)
                    // Returned after saving, so the written file and the in-memory config match on
                    // first run.
                    default
                }
            } catch (e: Exception) {
                // The broken file is left as it is: this branch does not call save, so a
                // hand-edited file with an error is not overwritten by defaults.
                PokemonLeagueMod.LOGGER.error("Failed to load config, using defaults", e)
                // A fresh default rather than a partial result. A single bad value in the file
                // discards every other setting in it for this load.
                LeagueConfig()
            }
        }

        /**
         * Serializes the whole config and replaces the file's contents. Callers get no return
         * value or exception on failure; the log line is the only sign.
         */
        fun save(config: LeagueConfig) {
            // Same path helper as load, so a later load reads exactly this file.
            val path = getConfigPath()
            // The try wraps both directory creation and writing, so a failure in either ends up in
            // the same log message.
            try {
                // On first run the pokemonleague folder does not exist, and writeText does not
                // create missing parents. createDirectories creates every missing level and does
                // nothing when the folder already exists. parent is non-null here because the path
                // always ends in two resolved segments.
                path.parent.createDirectories()
                // encodeToString uses the shared settings, so defaults are included and output is
                // indented. writeText with default options creates the file or truncates an
                // existing one and writes it as UTF-8.
                path.writeText(json.encodeToString(config))
            } catch (e: Exception) {
                // The exception is logged with its stack trace and swallowed, so a failed save
                // never interrupts the caller, including load's first-run branch.
                PokemonLeagueMod.LOGGER.error("Failed to save config", e)
            }
        }

        /**
         * A function rather than a stored list, so each call builds new StageConfig objects. Stage
         * numbers run 1 to 7 in list order. Stage
         * platforms stack at x=100, z=100 with y = 64 + 10 × (stageNumber − 1): stage 1 is at y=64 and
         * stage 7 at y=124. Each NPC stands 5 blocks further along x at the same height. Each pokemon
         * entry is one space-separated string: species first, then key=value tokens, with moves
         * and held item as comma- and colon-separated values. Every stage lists six pokemon entries
         * at skill 3, the AI skill LeagueManager gives the champions, and level matches the level= on that
         * stage's team.
         */
        private fun defaultStages() = listOf(
            // ── Étape 1 : Pyroclaste — Type : Feu — Niveau 65 — 3 matchs ──────
            StageConfig(
                stageNumber = 1,
                championName = "Pyroclaste",
                type = "fire",
                level = 65,
                skill = 3,
                rewards = RewardConfig(1000, listOf(
                    ItemReward("cobblemon:rare_candy", 2),
                    ItemReward("cobblemon:fire_stone", 1),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 64.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 64.0, 100.0),
                pokemon = listOf(
                    "charizard level=65 nature=timid ability=blaze hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 spdef_ev=4 moves=flamethrower,airslash,dragonpulse,roost helditem=cobblemon:charcoal_stick",
                    "arcanine level=65 nature=jolly ability=intimidate hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=flareblitz,extremespeed,wildcharge,closecombat helditem=cobblemon:choice_band",
                    "typhlosion level=65 nature=modest ability=blaze hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 spdef_ev=4 moves=eruption,fireblast,extrasensory,focusblast helditem=cobblemon:choice_scarf",
                    "blaziken level=65 nature=adamant ability=speed_boost hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 def_ev=4 moves=swordsdance,flareblitz,closecombat,protect helditem=cobblemon:leftovers",
                    "infernape level=65 nature=naive ability=iron_fist hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 spatk_ev=4 moves=fireblast,closecombat,grassknot,machpunch helditem=cobblemon:life_orb",
                    "talonflame level=65 nature=jolly ability=gale_wings hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 spd_ev=4 moves=bravebird,flareblitz,uturn,roost helditem=cobblemon:sharp_beak",
                ),
            ),
            // ── Étape 2 : Sylvestre — Type : Plante — Niveau 70 — 3 matchs ────
            StageConfig(
                stageNumber = 2,
                championName = "Sylvestre",
                type = "grass",
                level = 70,
                skill = 3,
                rewards = RewardConfig(1200, listOf(
                    ItemReward("cobblemon:rare_candy", 3),
                    ItemReward("cobblemon:leaf_stone", 1),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 74.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 74.0, 100.0),
                pokemon = listOf(
                    "venusaur level=70 nature=modest ability=chlorophyll hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 hp_ev=4 moves=gigadrain,sludgebomb,earthpower,sleeppowder helditem=cobblemon:life_orb",
                    "torterra level=70 nature=adamant ability=overgrow hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 def_ev=4 moves=woodhammer,earthquake,stoneedge,stealthrock helditem=cobblemon:leftovers",
                    "serperior level=70 nature=timid ability=contrary hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 spd_ev=252 def_ev=4 moves=leafstorm,glare,substitute,leechseed helditem=cobblemon:leftovers",
                    "decidueye level=70 nature=adamant ability=overgrow hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 spdef_ev=4 moves=spiritshackle,leafblade,bravebird,suckerpunch helditem=cobblemon:assault_vest",
                    "rillaboom level=70 nature=jolly ability=grassy_surge hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=grassyglide,woodhammer,uturn,superpower helditem=cobblemon:choice_band",
                    "meganium level=70 nature=bold ability=overgrow hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 def_ev=252 spdef_ev=4 moves=gigadrain,toxic,synthesis,aromatherapy helditem=cobblemon:leftovers",
                ),
            ),
            // ── Étape 3 : Géolithe — Type : Roche — Niveau 75 — 4 matchs ──────
            StageConfig(
                stageNumber = 3,
                championName = "Geolithe",
                type = "rock",
                level = 75,
                skill = 3,
                rewards = RewardConfig(1500, listOf(
                    ItemReward("cobblemon:rare_candy", 4),
                    ItemReward("minecraft:diamond", 3),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 84.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 84.0, 100.0),
                pokemon = listOf(
                    "tyranitar level=75 nature=adamant ability=sand_stream hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 def_ev=4 moves=stoneedge,crunch,earthquake,icepunch helditem=cobblemon:choice_band",
                    "aerodactyl level=75 nature=jolly ability=pressure hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=stealthrock,stoneedge,earthquake,taunt helditem=cobblemon:focus_sash",
                    "rhyperior level=75 nature=adamant ability=solid_rock hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 def_ev=4 moves=stoneedge,earthquake,megahorn,rockpolish helditem=cobblemon:leftovers",
                    "aggron level=75 nature=adamant ability=sturdy hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 spdef_ev=4 moves=heavyslam,stoneedge,earthquake,aquatail helditem=cobblemon:assault_vest",
                    "coalossal level=75 nature=modest ability=steam_engine hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 spatk_ev=252 def_ev=4 moves=flamethrower,powergem,earthpower,rapidspin helditem=cobblemon:weakness_policy",
                    "lycanroc-dusk level=75 nature=jolly ability=tough_claws hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=accelerock,stoneedge,closecombat,swordsdance helditem=cobblemon:life_orb",
                ),
            ),
            // ── Étape 4 : Entomologue — Type : Insecte — Niveau 80 — 4 matchs ─
            StageConfig(
                stageNumber = 4,
                championName = "Entomologue",
                type = "bug",
                level = 80,
                skill = 3,
                rewards = RewardConfig(2000, listOf(
                    ItemReward("cobblemon:rare_candy", 5),
                    ItemReward("minecraft:emerald", 5),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 94.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 94.0, 100.0),
                pokemon = listOf(
                    "volcarona level=80 nature=timid ability=flame_body hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 hp_ev=4 moves=quiverdance,bugbuzz,flamethrower,gigadrain helditem=cobblemon:leftovers",
                    "scizor level=80 nature=adamant ability=technician hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 def_ev=4 moves=bulletpunch,uturn,superpower,knockoff helditem=cobblemon:choice_band",
                    "heracross level=80 nature=jolly ability=guts hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=closecombat,megahorn,facade,stoneedge helditem=cobblemon:flame_orb",
                    "genesect level=80 nature=hasty ability=download hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 spatk_ev=4 moves=uturn,ironhead,icebeam,flamethrower helditem=cobblemon:choice_scarf",
                    "pheromosa level=80 nature=naive ability=beast_boost hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 spatk_ev=4 moves=closecombat,tripleaxel,uturn,throatchop helditem=cobblemon:life_orb",
                    "buzzwole level=80 nature=adamant ability=beast_boost hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 def_ev=4 moves=drainpunch,leechlife,icepunch,roost helditem=cobblemon:leftovers",
                ),
            ),
            // ── Étape 5 : Aquatique — Type : Eau — Niveau 85 — 4 matchs ───────
            StageConfig(
                stageNumber = 5,
                championName = "Aquatique",
                type = "water",
                level = 85,
                skill = 3,
                rewards = RewardConfig(2500, listOf(
                    ItemReward("cobblemon:rare_candy", 6),
                    ItemReward("cobblemon:water_stone", 2),
                    ItemReward("minecraft:diamond", 5),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 104.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 104.0, 100.0),
                pokemon = listOf(
                    "pelipper level=85 nature=bold ability=drizzle hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 def_ev=252 spdef_ev=4 moves=scald,hurricane,uturn,roost helditem=cobblemon:damp_rock",
                    "barraskewda level=85 nature=adamant ability=swift_swim hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=liquidation,closecombat,crunch,psychicfangs helditem=cobblemon:life_orb",
                    "greninja level=85 nature=timid ability=protean hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 hp_ev=4 moves=hydropump,icebeam,darkpulse,uturn helditem=cobblemon:life_orb",
                    "swampert level=85 nature=adamant ability=torrent hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 atk_ev=252 def_ev=4 moves=waterfall,earthquake,icepunch,stealthrock helditem=cobblemon:leftovers",
                    "urshifu-rapid-strike level=85 nature=jolly ability=unseen_fist hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=surgingstrikes,closecombat,uturn,aquajet helditem=cobblemon:choice_band",
                    "kingdra level=85 nature=modest ability=swift_swim hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 hp_ev=4 moves=hydropump,dracometeor,icebeam,hurricane helditem=cobblemon:choice_specs",
                ),
            ),
            // ── Étape 6 : Obscur — Type : Ténébres — Niveau 90 — 5 matchs ─────
            StageConfig(
                stageNumber = 6,
                championName = "Obscur",
                type = "dark",
                level = 90,
                skill = 3,
                rewards = RewardConfig(3000, listOf(
                    ItemReward("cobblemon:rare_candy", 7),
                    ItemReward("minecraft:netherite_ingot", 2),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 114.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 114.0, 100.0),
                pokemon = listOf(
                    "tyranitar level=90 nature=careful ability=sand_stream hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 spdef_ev=252 def_ev=4 moves=crunch,stoneedge,pursuit,firepunch helditem=cobblemon:assault_vest",
                    "weavile level=90 nature=jolly ability=pressure hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=iceshard,knockoff,tripleaxel,lowkick helditem=cobblemon:choice_band",
                    "hydreigon level=90 nature=timid ability=levitate hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 hp_ev=4 moves=darkpulse,dracometeor,fireblast,uturn helditem=cobblemon:choice_scarf",
                    "umbreon level=90 nature=bold ability=synchronize hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 def_ev=252 spdef_ev=4 moves=foulplay,toxic,wish,protect helditem=cobblemon:leftovers",
                    "bisharp level=90 nature=adamant ability=defiant hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=suckerpunch,ironhead,knockoff,swordsdance helditem=cobblemon:life_orb",
                    "grimmsnarl level=90 nature=careful ability=prankster hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 hp_ev=252 def_ev=252 spdef_ev=4 moves=reflect,lightscreen,taunt,foulplay helditem=cobblemon:light_clay",
                ),
            ),
            // ── Étape 7 : Maitresse Dragon — Type : Dragon — Niveau 100 — 5 matchs ──
            StageConfig(
                stageNumber = 7,
                championName = "Maitresse Dragon",
                type = "dragon",
                level = 100,
                skill = 3,
                rewards = RewardConfig(20000, listOf(
                    ItemReward("cobblemon:master_ball", 3),
                    ItemReward("minecraft:golden_apple", 10),
                    ItemReward("minecraft:netherite_ingot", 5),
                    ItemReward("minecraft:diamond", 20),
                )),
                playerSpawnPosition = Position("minecraft:overworld", 100.0, 124.0, 100.0),
                npcSpawnPosition = Position("minecraft:overworld", 105.0, 124.0, 100.0),
                pokemon = listOf(
                    "garchomp level=100 nature=jolly ability=rough_skin hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=outrage,earthquake,stoneedge,firefang helditem=cobblemon:choice_scarf",
                    "dragonite level=100 nature=adamant ability=multiscale hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=dragondance,outrage,extremespeed,earthquake helditem=cobblemon:weakness_policy",
                    "salamence level=100 nature=jolly ability=intimidate hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=dragondance,dragonclaw,earthquake,roost helditem=cobblemon:life_orb",
                    "dragapult level=100 nature=timid ability=infiltrator hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 spatk_ev=252 spd_ev=252 hp_ev=4 moves=dracometeor,shadowball,flamethrower,uturn helditem=cobblemon:choice_specs",
                    "kommo-o level=100 nature=jolly ability=bulletproof hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=clangoroussoul,clangingscales,closecombat,drainpunch helditem=cobblemon:throat_spray",
                    "rayquaza level=100 nature=adamant ability=air_lock hp_iv=31 atk_iv=31 def_iv=31 spatk_iv=31 spdef_iv=31 spd_iv=31 atk_ev=252 spd_ev=252 hp_ev=4 moves=dragonascent,outrage,extremespeed,vcreate helditem=cobblemon:choice_band",
                ),
            ),
        )
    }
}
