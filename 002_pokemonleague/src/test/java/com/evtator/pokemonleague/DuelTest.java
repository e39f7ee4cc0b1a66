/*
 * Plays the duel feature through console lines on a fresh server for each test: four players with
 * one level-50 party member, a rock gym whose spawns and lobby serve as duel positions, and each
 * player parked at a distinct spot that duels return them to. lines() joins the output of several
 * lines, invite1v1() clicks through the menus for a 1v1 from Ash to Misty, and invitationId()
 * pulls the quoted id out of the clickable accept. The tests cover menus, invitation life, a full
 * best of three, quits and disconnects, spectators and admin commands.
 */
package com.evtator.pokemonleague;

import standin.boot.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The duels: the /duel menus and invitations, the duel flow, quitting, spectating and the admin commands. */
class DuelTest {
    private Main.Handle server;

    /** Four players with a Pokémon each; the rock gym's spawns and lobby set where the duel code reads them. */
    @BeforeEach
    void start() throws Exception {
        server = Main.start(true);
        // The player spawn 100,64,100 and npc spawn 110,64,100 are where Ash and Misty appear in a
        // duel, and the lobby 105,70,90 is where spectators go. The final moves set the return
        // spots checked later, e.g. Misty at 5,64,5. Ash's three diamonds show whether inventories
        // come back.
        for (String line : new String[]{"join Ash", "join Misty", "join Brock", "join Gary", "op Ash",
                "pokemon Ash pikachu level=50", "pokemon Misty staryu level=50", "pokemon Brock onix level=50",
                "pokemon Gary eevee level=50", "/give Ash diamond 3",
                "move Ash 100 64 100", "Ash: /gym admin setspawn rock player",
                "move Ash 110 64 100", "Ash: /gym admin setspawn rock npc",
                "move Ash 105 70 90", "Ash: /gym admin setlobby rock",
                "move Ash 1 64 1", "move Misty 5 64 5", "move Brock 9 64 9", "move Gary 7 64 7"}) {
            server.line(line);
        }
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
    }

    private String lines(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        // A newline after each output keeps endsWith checks aligned with the last line's output.
        for (String line : lines) out.append(server.line(line)).append('\n');
        return out.toString();
    }

    private static String invitationId(String out) {
        // The id has UUID text form, 36 hex digits and dashes, printed in quotes inside the accept
        // command.
        Matcher m = Pattern.compile("\\{/duel accept \"([0-9a-f-]{36})\"}").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    /** Ash challenges Misty to a 1v1 in the rock arena through the menus; the invitation's id. */
    private String invite1v1(String bestOfSlot) throws Exception {
        // Slot 11 is 1v1 and 10 the first other player, Misty; bestOfSlot "11" gives one match and
        // "13" best of three; slot 2 is the rock arena, open without badges.
        return invitationId(lines("Ash: /duel", "click Ash 11", "click Ash 10", "click Ash " + bestOfSlot, "click Ash 2"));
    }

    @Test
    void theMenusSendClickableInvitationsWithBackAndCancelAndRefuseWhoCannotDuel() throws Exception {
        // Slot 22 on the mode screen cancels and closes it.
        assertTrue(lines("Ash: /duel", "click Ash 22").contains("[screen Ash] closed"));
        // Back (45) from the 1v1 opponent list returns to the mode screen, which ends with its
        // cancel button at 22.
        String out = lines("Ash: /duel", "click Ash 15", "click Ash 45");
        assertTrue(out.endsWith("slot 22: Annuler\n") && out.contains("Duel - Choix du Mode"), out);
        // 2v2: partner Brock (Back from the opponent menu picks the partner again), opponents Misty then Gary
        out = lines("click Ash 15", "click Ash 11", "click Ash 45");
        assertTrue(out.contains("[screen Ash] Duel - Choisir votre partenaire"), out);
        // Slot 10 takes Misty as first opponent; Back from the second-opponent screen reopens the
        // first, still listing Misty and Gary.
        out = lines("click Ash 11", "click Ash 10", "click Ash 45");
        assertTrue(out.contains("Duel 2v2 - Choisir adversaire 2") && out.endsWith("Duel 2v2 - Choisir adversaire 1\n  slot 10: Misty |  / Stats de Duel: /   Victoires: 0 /   Defaites: 0 /  / Cliquez pour selectionner\n  slot 11: Gary |  / Stats de Duel: /   Victoires: 0 /   Defaites: 0 /  / Cliquez pour selectionner\n  slot 45: Retour\n  slot 49: Annuler\n"), out);
        // Misty then Gary fill both opponents; slot 18 on the next screen goes back to the
        // second-opponent choice, where Gary is again alone at slot 10.
        out = lines("click Ash 10", "click Ash 10", "click Ash 18");
        assertTrue(out.endsWith("slot 49: Annuler\n") && out.contains("[screen Ash] Duel 2v2 - Choisir adversaire 2\n  slot 10: Gary"), out);
        out = lines("click Ash 10", "click Ash 15", "click Ash 18", "click Ash 11");
        // The arena screen marks the rock arena available and the water arena locked behind the
        // rock badge, which Ash does not hold.
        assertTrue(out.contains("slot 2: Arene Roche d'Argenta |  / Type: Rock /  / DISPONIBLE"), out);
        assertTrue(out.contains("slot 3: Arene Eau d'Azuria |  / Type: Water /  / VERROUILLEE / Badge requis: Badge Roche"), out);
        out = server.line("click Ash 2");
        String id = invitationId(out);
        // Each of the three invited players gets the BO1 line and the accept and decline commands
        // with the same id.
        for (String name : new String[]{"Brock", "Misty", "Gary"}) {
            assertTrue(out.contains("[to " + name + "] Ash vous invite a un duel 2v2 BO1!"), out);
            assertTrue(out.contains("[to " + name + "] [ACCEPTER] {/duel accept \"" + id + "\"}  [REFUSER] {/duel decline \"" + id + "\"}"), out);
        }
        assertTrue(out.contains("[to Misty] Equipe 1: Ash, Brock") && out.contains("[to Ash] Invitation de duel envoyee!"), out);
        // While invited, Misty is kept out of the duel menu, and status names the sender.
        assertTrue(server.line("Misty: /duel").contains("[to Misty] Vous avez une invitation de duel en attente!"));
        assertTrue(server.line("Misty: /duel status").contains("Vous avez une invitation de duel en attente de Ash"));
        // The sender, too, waits for his invitation, whichever way he asks for the duel menu
        assertTrue(server.line("Ash: /combat duel").contains("[to Ash] Vous avez une invitation de duel en attente!"));
        // Slot 13 of /combat leads to the same pending-invitation check.
        assertTrue(lines("Ash: /combat", "click Ash 13").contains("[to Ash] Vous avez une invitation de duel en attente!"));
        // So does one who accepted, while the others have not: his leaving ends the invitation
        server.line("Brock: /duel accept \"" + id + "\"");
        // Brock has accepted, but the invitation still waits on the others, so he too is kept out.
        assertTrue(server.line("Brock: /duel").contains("[to Brock] Vous avez une invitation de duel en attente!"));
        assertTrue(server.line("leave Brock").contains("[to Misty] Invitation annulee: Brock s'est deconnecte"));

        // Misty's decline ends the invitation; Ash then gets money and starts the rock gym.
        lines("Misty: /duel decline \"" + id + "\"", "/guishop balance guishop:default add Ash 1000000", "Ash: /gym admin start rock");
        // A gym run blocks starting a duel.
        assertTrue(server.line("Ash: /duel").contains("[to Ash] Vous ne pouvez pas lancer un duel pendant un defi d'arene!"));
        server.line("/gym admin givebadge Misty rock_badge");
        for (String badge : new String[]{"cascade_badge", "thunder_badge", "rainbow_badge", "marsh_badge"}) {
            server.line("/gym admin givebadge Misty " + badge);
        }
        // With all five badges and money Misty can start the league, which also blocks duels.
        lines("/guishop balance guishop:default add Misty 1000000", "Misty: /league start");
        assertTrue(server.line("Misty: /duel").contains("[to Misty] Vous ne pouvez pas lancer un duel pendant la Ligue!"));
    }

    @Test
    void invitationsAreAcceptedDeclinedRefusedForABadIdAndExpire() throws Exception {
        String id = invite1v1("11");
        // A malformed id gets the invalid-id reply rather than the no-longer-exists one seen
        // below.
        assertTrue(server.line("Misty: /duel accept nope").contains("[to Misty] ID d'invitation invalide!"));
        String out = server.line("Misty: /duel decline \"" + id + "\"");
        // The decline is told to the decliner and the sender, and removes the invitation.
        assertTrue(out.contains("[to Misty] Vous avez refuse l'invitation.") && out.contains("[to Ash] Invitation annulee: Misty a refuse l'invitation"), out);
        assertTrue(server.line("Misty: /duel accept " + id).contains("Cette invitation n'existe plus!"));

        // The config is replaced by this single key, and the admin reload applies it without a
        // restart, so the next invitation lasts one second.
        Files.writeString(Path.of("config", "pokemonleague", "duel_config.json"), "{\"invitationTimeoutSeconds\": 1}");
        assertTrue(server.line("Ash: /duel admin reload").contains("Configuration des duels rechargee!"));
        id = invite1v1("11");
        // wait 2 lets real time pass the one-second limit; tick 200 then lets the sweep run and
        // tell both players.
        server.line("wait 2");
        out = server.line("tick 200");
        assertTrue(out.contains("[to Misty] Invitation annulee: Invitation expiree") && out.contains("[to Ash] Invitation annulee: Invitation expiree"), out);
        assertTrue(server.line("Misty: /duel accept \"" + id + "\"").contains("Cette invitation n'existe plus!"));

        // Brock invites Ash while Ash picks an arena for Misty: once Ash is in Brock's duel, his own cannot start
        lines("/gym admin givebadge Ash rock_badge", "/gym admin givebadge Misty rock_badge", "Ash: /duel", "click Ash 11", "click Ash 10", "click Ash 11");
        // Meanwhile Brock sends Ash a BO1 in the rock arena; Ash is the first player in Brock's
        // list.
        String brockId = invitationId(lines("Brock: /duel", "click Brock 11", "click Brock 10", "click Brock 11", "click Brock 2"));
        id = invitationId(server.line("click Ash 3"));
        // Ash accepts Brock's invitation while his own to Misty is still pending.
        server.line("Ash: /duel accept \"" + brockId + "\"");
        out = server.line("Misty: /duel accept \"" + id + "\"");
        // Misty's accept is refused because Ash is taken, and nobody is teleported, so that duel
        // never starts.
        assertTrue(out.contains("[to Misty] Ash n'est pas disponible pour un duel!") && !out.contains("[teleport Misty]"), out);
    }

    @Test
    void aBestOfThreeIsPlayedToItsEndAndCountedOnce() throws Exception {
        String out = server.line("Misty: /duel accept \"" + invite1v1("13") + "\"");
        // Ash appears at the gym's player spawn and Misty at its npc spawn; the countdown starts
        // at 5.
        assertTrue(out.contains("[teleport Ash] minecraft:overworld 100.0 64.0 100.0") && out.contains("[teleport Misty] minecraft:overworld 110.0 64.0 100.0"), out);
        assertTrue(out.contains("[to Misty] Combat dans 5..."), out);
        // Ash's three diamonds are taken for the duel; they are checked back after the end.
        assertEquals("[inventory Ash] empty", server.line("inventory Ash"));
        out = server.line("tick 100");
        // After the countdown the battle runs as singles with the Bag Clause.
        assertTrue(out.contains("[to Ash] === COMBAT 1v1 - Match 1 ===") && out.contains("[battle] started (singles, Bag Clause): Ash vs Misty"), out);
        assertTrue(server.line("Ash: /duel").contains("[to Ash] Vous etes deja dans un duel!"));
        // Ash's win makes it 1 - 0 and status moves to match 2 of 3.
        assertTrue(server.line("win Ash").contains("[to Misty] Score: 1 - 0"));
        assertTrue(server.line("Misty: /duel status").contains("[to Misty] Match: 2/3"));
        // Misty's fainted Pokémon were healed: the second match starts
        assertTrue(server.line("tick 200").contains("[battle] started (singles, Bag Clause): Ash vs Misty"));
        out = server.line("win Ash");
        // The second win ends a best of three 2 - 0, without a third match.
        assertTrue(out.contains("[to Misty] === FIN DU DUEL ===") && out.contains("[to Misty] Vainqueur(s): Ash"), out);
        assertTrue(out.contains("[to Ash] Score final: 2 - 0"), out);
        // Leaving between the end and the return sends everyone back, and counts nothing twice
        out = server.line("Misty: /duel quit");
        // Both players land on their setup spots, 1,64,1 and 5,64,5, and no forfeit is announced
        // since the duel was already over.
        assertTrue(out.contains("[teleport Ash] minecraft:overworld 1.0 64.0 1.0") && out.contains("[teleport Misty] minecraft:overworld 5.0 64.0 5.0"), out);
        assertFalse(out.contains("abandonne"), out);
        // The return that would follow later teleports nobody a second time.
        assertFalse(server.line("tick 200").contains("teleport"));
        assertTrue(server.line("inventory Ash").contains("slot 0: 3 minecraft:diamond"));
        out = server.line("Ash: /duel stats");
        // Each duel is counted once: Ash has 1 win and 1v1 1V - 0D, Misty 1 loss.
        assertTrue(out.contains("[to Ash] Victoires: 1\n[to Ash] Defaites: 0") && out.contains("[to Ash] 1v1: 1V - 0D"), out);
        assertTrue(server.line("Misty: /duel stats").contains("[to Misty] Victoires: 0\n[to Misty] Defaites: 1"));
        out = server.line("Brock: /duel leaderboard");
        // Ash, 1 win and 0 losses, shows 100%; Misty, 0 and 1, shows 0%.
        assertTrue(out.contains("[to Brock] #1 Ash - 1V/0D (100%)\n[to Brock] #2 Misty - 0V/1D (0%)"), out);
        // Misty's party was healed at the end: a new duel starts its battle
        server.line("Ash: /duel accept \"" + invitationId(lines("Misty: /duel", "click Misty 11", "click Misty 10", "click Misty 11", "click Misty 2")) + "\"");
        assertTrue(server.line("tick 200").contains("[battle] started (singles, Bag Clause): Misty vs Ash"));
    }

    @Test
    void quitAndDisconnectLoseAndSpectatorsWatchAndLeave() throws Exception {
        server.line("Misty: /duel accept \"" + invite1v1("11") + "\"");
        server.line("tick 100");
        String out = server.line("Brock: /duel spectate");
        // The spectate menu shows teams, arena, score 0 - 0 and match 1 for the running duel.
        assertTrue(out.contains("[screen Brock] Duels en Cours\n  slot 10: Duel 1v1 - BO1 |  / Equipe 1: Ash / Equipe 2: Misty /  / Arene: Arene Roche d'Argenta / Score: 0 - 0 / Match: 1"), out);
        out = server.line("click Brock 10");
        // Spectators go to the gym lobby, 105,70,90; stopspectate below sends Brock back to his
        // own spot, 9,64,9.
        assertTrue(out.contains("[teleport Brock] minecraft:overworld 105.0 70.0 90.0") && out.contains("[to Brock] Vous spectate le duel: Ash vs Misty"), out);
        assertTrue(server.line("Brock: /duel stopspectate").contains("[teleport Brock] minecraft:overworld 9.0 64.0 9.0"));
        lines("Brock: /duel spectate", "click Brock 10", "leave Brock");
        // A spectator who left is no longer counted
        out = server.line("Gary: /duel spectate");
        assertTrue(out.contains("Match: 1 /  / Cliquez pour spectate!") && !out.contains("Spectateurs"), out);
        lines("close Gary", "join Brock");
        // Rejoining does not bring back spectating.
        assertTrue(server.line("Brock: /duel stopspectate").contains("Vous n'etes pas en train de spectate."));

        out = server.line("Misty: /duel quit");
        // Quitting forfeits: the opponent is told, the battle ends and Ash goes back to 1,64,1.
        assertTrue(out.contains("[to Ash] Misty a abandonne le duel!") && out.contains("[teleport Ash] minecraft:overworld 1.0 64.0 1.0"), out);
        // Ash's party is still reachable: giving slot 0 a held item reports Pikachu holding it.
        assertTrue(out.contains("[battle] ended: Ash vs Misty") && server.line("helditem Ash 0 minecraft:leftovers").contains("Pikachu holds"), out);
        assertTrue(server.line("inventory Ash").contains("slot 0: 3 minecraft:diamond"));
        // After the forfeit Misty is no longer in a duel.
        assertTrue(server.line("Misty: /duel quit").contains("Vous n'etes pas dans un duel."));
        // The forfeit counts as Misty's loss.
        assertTrue(server.line("Misty: /duel stats").contains("[to Misty] Defaites: 1"));

        server.line("Misty: /duel accept \"" + invite1v1("11") + "\"");
        // Leaving during the countdown, before any battle, is also a forfeit: Ash returns and his
        // wins go to 2.
        out = server.line("leave Misty");
        assertTrue(out.contains("[to Ash] Misty a abandonne le duel!") && out.contains("[teleport Ash] minecraft:overworld 1.0 64.0 1.0"), out);
        assertTrue(server.line("Ash: /duel stats").contains("[to Ash] Victoires: 2"));
        // A sender who leaves cancels his invitation
        invite1v1("11");
        assertTrue(server.line("leave Ash").contains("Invitation annulee: Ash s'est deconnecte"));
    }

    @Test
    void adminsForceEveryDuelToEndAndSetTheHud() throws Exception {
        server.line("Misty: /duel accept \"" + invite1v1("11") + "\"");
        // forceend cancels every running duel, reports how many, and sends the players back.
        String out = server.line("Ash: /duel admin forceend");
        assertTrue(out.contains("1 duel(s) termine(s) de force.") && out.contains("[to Misty] Le duel a ete annule."), out);
        assertTrue(out.contains("[teleport Misty] minecraft:overworld 5.0 64.0 5.0"), out);
        assertTrue(server.line("Ash: /duel admin forceend").contains("Aucun duel actif."));
        String after = server.line("tick 200");
        // The countdown begun at the accept starts no battle once the duel is force-ended.
        assertFalse(after.contains("[battle] started"), after);
        // sethud saves Ash's position to duel_config.json as leaderboardHudPosition, here x 12.0
        // and z 14.0.
        lines("move Ash 12 65 14", "Ash: /duel admin sethud");
        String config = Files.readString(Path.of("config", "pokemonleague", "duel_config.json"));
        assertTrue(config.contains("\"leaderboardHudPosition\": {") && config.contains("\"x\": 12.0") && config.contains("\"z\": 14.0"), config);
    }
}
