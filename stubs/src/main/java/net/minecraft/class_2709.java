// Stand-in for Minecraft's PositionFlag (class_2709): which teleport coordinates are relative; the stand-in's are all absolute.
package net.minecraft;

public enum class_2709 {}
