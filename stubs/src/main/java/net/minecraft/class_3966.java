// Stand-in for Minecraft's EntityHitResult (class_3966): where a player's aim meets an entity. The console's
// `interact` fires the plain interaction, which carries none.
package net.minecraft;

public class class_3966 {}
