// Stand-in for Minecraft's chat command packet (class_7472): the command a player typed, without its slash.
package net.minecraft;

public record class_7472(String comp_808) {
}
