// Stand-in for Minecraft's NbtElement (class_2520): a value of an NBT tree, written and read by NbtIo (class_2507).
package net.minecraft;

public interface class_2520 {
    /** getType: 9 for a list, 10 for a compound */
    byte method_10711();
}
