/*
 * Stores the remote API base, login token, email and HUD display options as pretty-printed JSON in
 * the Fabric config directory. load reads that file or falls back to field defaults, save writes
 * every field back, and logout clears the token and then saves.
 */
package com.lanrara.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class RemoteConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("afkcore-remote.json");

    public String apiBase = "https://remote-api.example";
    public String token = "";
    public String email = "";

    public int hudX = 8;
    public int hudY = 8;
    public int hudScale = 100;
    public boolean rgbEnabled = true;
    public int accentColor = 0xFFD9FF37;

    public static RemoteConfig load() {
        try {
            if (Files.exists(FILE)) {
                // Gson builds the object with the no-arg constructor, so keys missing from the
                // file keep their default values.
                RemoteConfig value = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), RemoteConfig.class);
                if (value != null) return value;
            }
        } catch (Exception ignored) {}
        return new RemoteConfig();
    }

    public void save() {
        try {
            // Creating the parent directory first lets the first save succeed on a fresh install.
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("AFKCore Remote ayarları kaydedilemedi: " + e.getMessage(), e);
        }
    }

    public void logout() {
        this.token = "";
        save();
    }
}
