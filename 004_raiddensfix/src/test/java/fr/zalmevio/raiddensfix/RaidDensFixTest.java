/*
 * Tests the raid-dens fix by typing console lines into a server started by Main.start. Ash is an
 * op with a Charizard and Misty has a Squirtle and 5 diamonds. The tests drive raids through the
 * raid lines and then check the /raidfix and /crd refresh commands. They also check the
 * tick-driven watchdog and scan, the per-player inventory backup file under world/raiddensfix and
 * its restore on join. Recovery is always checked by the same three outputs from assertRecovered.
 * The last test checks that species in hunts and battle rewards show French names.
 */
package fr.zalmevio.raiddensfix;

import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /raidfix jobs, the recovery around the raid mod's steps and the French species names, typed at the console. */
class RaidDensFixTest {
    /**
     * Each recovered player receives this message, alongside a teleport and a survival game mode.
     */
    private static final String RECOVERED = "[Raid Fix] Le raid a rencontre une erreur. Vous avez ete teleporte en securite et votre inventaire a ete restaure.";
    /**
     * The whole inventory listing Misty gets from setup, used to prove that a restore brought back
     * exactly those 5 diamonds and nothing gained in the raid.
     */
    private static final String DIAMONDS = "[inventory Misty] slot 0: 5 minecraft:diamond";

    private Main.Handle server;

    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
        // Ash is made op so he can run /raidfix as a player, and Misty's diamonds give a restore
        // something to check.
        for (String line : new String[]{"join Ash", "op Ash", "join Misty", "pokemon Ash charizard", "pokemon Misty squirtle", "/give Misty diamond 5"}) {
            server.line(line);
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    private static Path backup(String name) {
        // The backup is named after the name-based UUID built from "OfflinePlayer:" plus the
        // player name, the id an offline-mode server gives that player.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return Path.of("world", "raiddensfix", "inventories", id + ".dat");
    }

    private void raidWithMisty() throws Exception {
        String out = server.line("raid start Ash bulbasaur 5 Misty");
        // Bulbizarre in the reply shows that the raid announcement uses the French species name.
        assertTrue(out.contains("[to Ash] The crystal glows: a raid against Bulbizarre (tier 5) opens."), out);
    }

    private void assertRecovered(String out, String name) {
        // A recovery sends the player to the overworld at 0 0 0, so all three lines must appear.
        assertTrue(out.contains("[teleport " + name + "] minecraft:overworld 0.0 0.0 0.0"), out);
        assertTrue(out.contains("[gamemode " + name + "] survival"), out);
        assertTrue(out.contains("[to " + name + "] " + RECOVERED), out);
    }

    @Test
    void statusListsTheRaidsAndThePlayersInTheRaidDimensionToOpsOnly() throws Exception {
        raidWithMisty();
        String out = server.line("Ash: /raidfix status");
        assertTrue(out.contains("[to Ash] Raids actifs: 1"), out);
        // The 36-character run of hex digits and dashes is the raid's UUID, so this pattern
        // matches whatever id the raid gets.
        assertTrue(Pattern.compile("\\[to Ash]   - bulbasaur \\(T5\\) \\| 2 joueurs \\| IN_PROGRESS \\| [0-9a-f-]{36}").matcher(out).find(), out);
        assertTrue(out.contains("[to Ash] Joueurs dans raid_dimension: 2"), out);
        assertTrue(out.contains("[to Ash]   - Misty: EN COMBAT | participant=true | inv_saved=true"), out);
        // Misty is not op, so the command is unknown to her.
        assertEquals("[to Misty] Unknown or incomplete command: raidfix status", server.line("Misty: /raidfix status"));
    }

    @Test
    void recoverBringsThePlayerOrTheCallerHome() throws Exception {
        raidWithMisty();
        String out = server.line("Ash: /raidfix recover Misty");
        assertRecovered(out, "Misty");
        assertTrue(out.contains("[to Ash] [Raid Fix] Recovery execute pour Misty"), out);
        assertEquals(DIAMONDS, server.line("inventory Misty"));
        assertFalse(Files.exists(backup("Misty")));
        // Recovering Misty takes her out of the raid, so it drops from 2 players to 1.
        assertTrue(server.line("/raidfix status").contains("bulbasaur (T5) | 1 joueurs"));
        // With no name given, recover acts on the caller, here Ash.
        assertRecovered(server.line("Ash: /raidfix recover"), "Ash");
    }

    @Test
    void forceCloseRefusesBadIdsThenRecoversEveryPlayerAndClosesTheRaid() throws Exception {
        raidWithMisty();
        // This pulls the raid id out of the status listing so forceclose can be given a real one.
        Matcher id = Pattern.compile("[0-9a-f-]{36}").matcher(server.line("/raidfix status"));
        assertTrue(id.find());
        assertEquals("[Server] UUID invalide: nope", server.line("/raidfix forceclose nope"));
        // The argument is a well-formed UUID that names no active raid, so this call reaches the
        // not-found reply and not the invalid-UUID one.
        String unknown = new UUID(0, 0).toString();
        assertEquals("[Server] Raid " + unknown + " non trouve dans les raids actifs", server.line("/raidfix forceclose " + unknown));
        String out = server.line("/raidfix forceclose " + id.group());
        assertRecovered(out, "Ash");
        assertRecovered(out, "Misty");
        assertTrue(out.contains("[Server] [Raid Fix] Raid " + id.group() + " ferme de force. Tous les joueurs ont ete recuperes."), out);
        assertTrue(server.line("/raidfix status").contains("Raids actifs: 0"));
    }

    @Test
    void theRaidKeepsABackupOnDiskAndTakesItsItemsBackAtTheEnd() throws Exception {
        raidWithMisty();
        // This reads Misty's backup file from disk and takes the first entry of its Items list.
        class_2487 saved = class_2507.method_30613(backup("Misty"), class_2505.method_53898());
        class_2487 slot = saved.method_10554("Items", 10).method_10602(0);
        assertEquals("minecraft:diamond 5 minecraft:overworld", slot.method_10558("id") + " " + slot.method_10550("count") + " " + saved.method_10558("HomeDim"));
        // The live inventory still shows the diamonds while the raid runs.
        assertEquals(DIAMONDS, server.line("inventory Misty"));
        // The raid balls added mid-raid must be gone after the raid ends, leaving only the
        // backed-up diamonds.
        server.line("/give Misty cobblemonraiddens:raid_ball 3");
        String out = server.line("raid end Ash");
        assertTrue(out.contains("[broadcast] [Server] Misty won the raid against Bulbizarre"), out);
        assertEquals(DIAMONDS, server.line("inventory Misty"));
        assertFalse(Files.exists(backup("Misty")));
    }

    @Test
    void invitedPlayersWithoutAValidPokemonAreRemovedBeforeTheBattle() throws Exception {
        server.line("join Brock");
        // Brock was given no Pokémon in setup, so he is the invitee with no valid Pokémon.
        String out = server.line("raid invite Ash charizard 3 Misty Brock");
        assertTrue(out.contains("[to Ash] The crystal glows: a raid against Dracaufeu (tier 3) opens."), out);
        assertTrue(out.contains("[to Brock] Ash invites you to a raid against Dracaufeu (tier 3)"), out);
        server.line("raid ready Ash");
        server.line("raid ready Misty");
        out = server.line("raid ready Brock");
        assertTrue(out.contains("[to Brock] [Raid Fix] Vous n'avez aucun Pokemon valide pour ce raid. Vous avez ete retire."), out);
        // Brock is removed before any teleport, and the battle starts with Misty alone against the
        // raid Charizard.
        assertFalse(out.contains("[teleport Brock]"), out);
        assertTrue(out.contains("[battle] started (singles): Misty vs Charizard"), out);
    }

    @Test
    void theWatchdogRecoversAPlayerLeftWithoutABattle() throws Exception {
        raidWithMisty();
        // After fleeing, Misty is still in the raid with no battle, the case the watchdog looks
        // for within 101 ticks.
        server.line("flee Misty");
        String out = server.line("tick 101");
        assertRecovered(out, "Misty");
        // Ash is not recovered, since only Misty was left without a battle.
        assertFalse(out.contains("[to Ash] [Raid Fix]"), out);
    }

    @Test
    void aStalledBattleIsPushedThreeTimesThenEnded() throws Exception {
        server.line("raid start Ash bulbasaur 5");
        String out = server.line("tick 161");
        // The split with limit -1 keeps trailing empty parts, so its length minus 1 counts the
        // pass lines even when the text ends with one; exactly 3 pushes must come within 161 ticks
        // before the battle is ended.
        assertEquals(3, out.split(Pattern.quote("[showdown] Ash vs Bulbasaur: >p2 pass"), -1).length - 1, out);
        assertTrue(out.contains("[battle] ended: Ash vs Bulbasaur"), out);
    }

    @Test
    void theScanRecoversAPlayerWhoRejoinsInTheRaidDimensionAfterItsEnd() throws Exception {
        raidWithMisty();
        server.line("tick 101");
        server.line("leave Misty");
        server.line("raid end Ash");
        // Misty rejoins after the raid is gone, so joining alone restores nothing here.
        assertFalse(server.line("join Misty").contains("restaure automatiquement"));
        // Within the next 100 ticks the periodic scan finds her still in the raid dimension and
        // recovers her.
        assertRecovered(server.line("tick 100"), "Misty");
        assertEquals(DIAMONDS, server.line("inventory Misty"));
    }

    @Test
    void aPlayerJoiningWithABackupOutsideTheRaidDimensionGetsItBack() throws Exception {
        raidWithMisty();
        server.stop();
        // Passing false keeps the world and Misty's backup file, and she rejoins outside the raid
        // dimension, which triggers the automatic restore.
        server = Main.start(false);
        String out = server.line("join Misty");
        assertTrue(out.contains("[to Misty] [Raid Fix] Votre inventaire du dernier raid a ete restaure automatiquement."), out);
        assertEquals(DIAMONDS, server.line("inventory Misty"));
        assertFalse(Files.exists(backup("Misty")));
        // A backup cut off on disk restores nothing, and a recovery keeps it
        server.line("join Ash");
        raidWithMisty();
        server.stop();
        // Cutting the file to its first 40 bytes leaves a backup that cannot be read.
        Files.write(backup("Misty"), Arrays.copyOf(Files.readAllBytes(backup("Misty")), 40));
        server = Main.start(false);
        assertFalse(server.line("join Misty").contains("restaure automatiquement"));
        server.line("/raidfix recover Misty");
        // A failed read leaves the file in place after recover, so it is not lost.
        assertTrue(Files.exists(backup("Misty")));
    }

    @Test
    void theAdminRefreshRestoresTheInventoryAndSendsThePlayerOut() throws Exception {
        raidWithMisty();
        server.line("/give Misty cobblemonraiddens:raid_ball 2");
        // The admin refresh restores the backup and sends Misty out of the raid dimension in one
        // command.
        String out = server.line("/crd refresh Misty");
        assertTrue(out.contains("[Server] [Raid Fix] Inventaire restaure pour Misty"), out);
        assertTrue(out.contains("[teleport Misty] minecraft:overworld"), out);
        assertTrue(out.contains("[Server] [Raid Fix] Joueur teleporte hors de la dimension raid"), out);
        assertEquals(DIAMONDS, server.line("inventory Misty"));
        assertFalse(Files.exists(backup("Misty")));
    }

    @Test
    void theHuntsAndTheBattleRewardsNameSpeciesInFrench() throws Exception {
        String out = server.line("hunts Ash");
        // The hunts are drawn from a random sequence seeded by Ash's UUID, so they are the same on
        // every run; 20:00 is 24000 ticks over 20 ticks per second, which is 1200 seconds.
        assertTrue(out.contains("slot 0: Braségali | Hunt: easy / Pokédex no. 257 / Time left: 20:00"), out);
        // The screen pads the active hunts up to 9 slots, so slot 9 holds the first next hunt, the
        // easy one.
        assertTrue(out.contains("slot 9: Nosferapti | Next hunt: easy / Pokédex no. 41"), out);
        assertTrue(server.line("capture Ash blaziken").contains("[to Ash] Hunt complete (easy): you caught Braségali!"));
        assertTrue(server.line("hunts Ash pc").contains("slot 1: Braségali | Level 10"));
        // Slot 0 of the turn-in screen is Ash's Charizard, shown as Dracaufeu, which no active
        // hunt wants.
        assertTrue(server.line("hunts Ash turnin").contains("slot 0: Dracaufeu | Level 10 / Wanted by none of your hunts"));
        assertTrue(server.line("defeat Ash squirtle").contains("[to Ash] Ash defeated a wild Carapuce (level 10)"));
    }
}
