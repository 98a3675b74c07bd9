// Stand-in for the mod loader's client entrypoint type (Fabric Loader).
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
