// Stand-in for Minecraft's ProfileComponent (class_9296): the player profile of a head item.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_9296 {
    private final GameProfile profile;

    public class_9296(GameProfile profile) { this.profile = profile; }

    /** gameProfile */
    public GameProfile method_57881() { return profile; }
}
