// Stand-in for Minecraft's ParticleEffect (class_2394): a particle that a world can show.
package net.minecraft;

public interface class_2394 {
}
