// Stand-in for Minecraft's RegistryWrapper (class_7225); its WrapperLookup (class_7874) is what item stacks are encoded with.
package net.minecraft;

public interface class_7225<T> {
    /** RegistryWrapper.WrapperLookup: the stand-in's registries are static (class_7923), so it holds nothing */
    interface class_7874 {}
}
