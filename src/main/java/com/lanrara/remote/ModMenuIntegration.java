/*
 * Gives the mod-menu config button a screen factory: without a stored token it opens the login
 * form; otherwise it starts panel and licence refreshes without waiting and shows the management
 * screen at once.
 */
package com.lanrara.remote;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> {
            if (AfkCoreRemoteClient.CONFIG.token == null || AfkCoreRemoteClient.CONFIG.token.isBlank()) {
                return new LoginScreen(parent);
            }
            // Already logged in: refresh panel and licence in the background and open the management screen.
            AfkCoreRemoteClient.refreshPanel(Minecraft.getInstance(), true);
            // Failures are swallowed so an unreachable licence service does not leave an unhandled
            // future error.
            LicenseState.refresh().exceptionally(error -> null);
            return new RemoteScreen(parent);
        };
    }
}
