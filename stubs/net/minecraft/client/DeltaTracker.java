// Stand-in for the game's frame timing (Minecraft); the mod only hands it on.
package net.minecraft.client;

public final class DeltaTracker {}
