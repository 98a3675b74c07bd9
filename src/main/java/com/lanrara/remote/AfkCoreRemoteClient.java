/*
 * Client entry point that ties a key binding, a per-tick poll and a HUD layer to shared static
 * state. At the end of each tick, presses of the open key are passed to openPanel. While the
 * player is in a world with a stored token, the remote panel is also polled at most every 15
 * seconds. refreshPanel fetches through API asynchronously, then moves back to the client thread
 * to update PANEL, PANEL_ERROR and DemoState and to notify an open RemoteScreen. The HUD layer
 * draws the overlay from DemoState while in a world, unless HudEditScreen is showing.
 */
package com.lanrara.remote;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

public final class AfkCoreRemoteClient implements ClientModInitializer {
    public static final RemoteConfig CONFIG = RemoteConfig.load();
    public static final ApiClient API = new ApiClient(CONFIG);
    /**
     * Replaced as a whole on each successful refresh or logout; an empty PANEL_ERROR means the
     * last fetch did not fail.
     */
    public static volatile PanelModel PANEL = new PanelModel(null);
    public static volatile String PANEL_ERROR = "";

    /**
     * Allows only one panel request at a time; it is set in refreshPanel and cleared on the client
     * thread once the request finishes, whether it succeeded or failed.
     */
    private static final AtomicBoolean PANEL_LOADING = new AtomicBoolean(false);
    /**
     * Earliest wall-clock time in milliseconds for the next automatic poll; starting at 0 makes
     * the first tick in a world poll at once.
     */
    private static volatile long nextPanelRefreshAt = 0L;

    private final KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("afkcore_remote", "main"));
    private final KeyMapping open = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.afkcore_remote.open", InputConstants.Type.KEYSYM, InputConstants.KEY_RSHIFT, category));

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (open.consumeClick()) openPanel(client);
            if (client.level != null && CONFIG.token != null && !CONFIG.token.isBlank()
                    && System.currentTimeMillis() >= nextPanelRefreshAt) refreshPanel(client, false);
        });

        HudElementRegistry.attachElementAfter(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath("afkcore_remote", "hud"),
                (graphics, deltaTracker) -> {
                    Minecraft client = Minecraft.getInstance();
                    // HudEditScreen draws the overlay itself over its dimmed backdrop, so the
                    // layer skips drawing here to avoid drawing it twice.
                    if (client.level != null && !(client.gui.screen() instanceof HudEditScreen)) {
                        OverlayRenderer.renderDemo(graphics, client, DemoState.INSTANCE, PANEL_ERROR);
                    }
                });
    }

    /**
     * force skips the 15-second throttle but not the in-flight guard, so a forced call made while
     * a request is pending is dropped. Example: a poll at t=0 sets the next poll to 15000; a
     * forced call at t=5000 with nothing pending goes ahead and moves the next poll to 20000.
     */
    public static void refreshPanel(Minecraft client, boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now < nextPanelRefreshAt) return;
        if (!PANEL_LOADING.compareAndSet(false, true)) return;

        // The deadline is set before the request, so a failing API is retried every 15 seconds
        // rather than on every tick.
        nextPanelRefreshAt = now + 15_000L;
        // The token is captured now so the response can be checked against the login that was
        // active when the request started.
        String requestToken = CONFIG.token;

        // The future completes on an HTTP thread; client.execute moves all state changes and
        // screen calls onto the client thread.
        API.panel().whenComplete((json, error) -> client.execute(() -> {
            PANEL_LOADING.set(false);
            // If the user logged out or changed accounts while the request ran, the response is
            // discarded; the loading flag was already cleared above so later refreshes still run.
            if (!Objects.equals(requestToken, CONFIG.token)) return;

            if (error != null) {
                // On failure the previous PANEL is kept. Only forced refreshes report the error to
                // an open screen; background polls only change the text the HUD shows.
                PANEL_ERROR = root(error);
                if (force && client.gui.screen() instanceof RemoteScreen screen) {
                    screen.onPanelRefreshed(PANEL_ERROR);
                }
                return;
            }

            PANEL = new PanelModel(json);
            PANEL_ERROR = "";
            // applyPanel reports whether the accounts or rules changed, so the screen rebuilds its
            // account views only when needed.
            boolean changed = DemoState.INSTANCE.applyPanel(PANEL);
            if (client.gui.screen() instanceof RemoteScreen screen) {
                if (force) screen.onPanelRefreshed("");
                if (changed) screen.onAccountsChanged();
            }
        }));
    }

    private static void openPanel(Minecraft client) {
        if (CONFIG.token == null || CONFIG.token.isBlank()) {
            client.gui.setScreen(new LoginScreen(client.gui.screen()));
        } else {
            Screen parent = client.gui.screen();
            client.gui.setScreen(new RemoteScreen(parent));
            // The forced refresh and the license check run at the same time. A 401 anywhere in the
            // license chain logs out, clears remote accounts and the panel, and swaps in a login
            // screen that returns to the original parent.
            refreshPanel(client, true);
            LicenseState.refresh().whenComplete((ok, error) -> client.execute(() -> {
                if (ApiClient.isUnauthorized(error)) {
                    CONFIG.logout();
                    DemoState.INSTANCE.clearRemote();
                    PANEL = new PanelModel(null);
                    client.gui.setScreen(new LoginScreen(parent));
                }
            }));
        }
    }

    /**
     * Walks to the innermost cause, because failures arrive wrapped by CompletableFuture; the
     * toString fallback covers exceptions that have no message.
     */
    private static String root(Throwable t) {
        Throwable x = t;
        while (x.getCause() != null) x = x.getCause();
        return x.getMessage() == null ? x.toString() : x.getMessage();
    }
}
