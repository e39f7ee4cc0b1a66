// Stand-in for Brigadier's Message (Mojang's command library, not served by any registry here).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
