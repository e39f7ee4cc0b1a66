// Stand-in for Minecraft's BlockState (class_2680): the state of a block, handed to blocks when they are used; no properties.
package net.minecraft;

public class class_2680 {}
