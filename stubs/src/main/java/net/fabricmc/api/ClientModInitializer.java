// Stand-in for the Fabric loader's ClientModInitializer: a client entrypoint, never run by the stand-in server.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
