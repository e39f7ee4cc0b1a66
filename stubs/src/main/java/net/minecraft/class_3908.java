// Stand-in for Minecraft's NamedScreenHandlerFactory (class_3908): a screen factory with a title.
package net.minecraft;

public interface class_3908 extends class_3913 {
    /** getDisplayName */
    class_2561 method_5476();
}
