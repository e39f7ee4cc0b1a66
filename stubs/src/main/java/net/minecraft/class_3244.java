// Stand-in for Minecraft's ServerPlayNetworkHandler (class_3244): the player's connection; a typed command enters here.
package net.minecraft;

public class class_3244 {
    public class_3222 field_14140; // player

    public class_3244(class_3222 player) { this.field_14140 = player; }

    /** onChatCommand: handles a command packet, running the command as the player */
    public void method_43667(class_7472 packet) {
        field_14140.method_5682().method_3734().method_44252(field_14140.method_5671(), packet.comp_808());
    }

    /** getPlayer */
    public class_3222 method_32311() { return field_14140; }
}
