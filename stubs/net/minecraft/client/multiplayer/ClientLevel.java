// Stand-in for the joined world (Minecraft); its presence is all the mod checks.
package net.minecraft.client.multiplayer;

public final class ClientLevel {}
