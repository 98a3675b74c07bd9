// Stand-in for the game client (Minecraft): the parts the mod touches and the tick the console drives.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** Null until a world is joined. */
    public volatile ClientLevel level;
    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    /**
     * The game's window tracks its real size and GUI scale; this one never changes.
     */
    private final Window window = new Window(960, 540);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }
    public Window getWindow() { return window; }
    /** Queues the task for the client thread; it runs at the end of the next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick: the END_CLIENT_TICK listeners, then the queued tasks. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.fire(this);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
