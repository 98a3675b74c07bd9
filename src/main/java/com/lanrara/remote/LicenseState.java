/*
 * Holds the license text shown to the user and an authenticated flag, both updated by refresh.
 * refresh calls me to confirm the token, then licenseStatus, and builds the label from the license
 * object's status, plan and expiry. Any failure in the chain clears authenticated and sets an
 * error label. The returned future still fails in that case, so callers can check for a 401.
 */
package com.lanrara.remote;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CompletableFuture;

public final class LicenseState {
    private LicenseState() {}
    public static volatile String label = "Lisans kontrol edilmedi";
    public static volatile boolean authenticated = false;

    public static CompletableFuture<Void> refresh() {
        // Set at once on the caller's thread; later writes come from HTTP threads, which is why
        // these fields are volatile.
        label = "Lisans kontrol ediliyor...";
        return AfkCoreRemoteClient.API.me()
                .thenCompose(me -> {
                    // Set as soon as me succeeds; if licenseStatus then fails, whenComplete sets
                    // it back to false.
                    authenticated = true;
                    return AfkCoreRemoteClient.API.licenseStatus();
                })
                .thenAccept(result -> {
            JsonObject license = result.has("license") && result.get("license").isJsonObject() ? result.getAsJsonObject("license") : new JsonObject();
            String status = ApiClient.string(license, "status");
            String plan = ApiClient.string(license, "plan");
            String expiry = ApiClient.string(license, "expiresAt");
            String date = "";
            try {
                // expiresAt must be an ISO-8601 instant and is shown as a date in the system zone;
                // if it cannot be parsed, the date is simply left out.
                if (!expiry.isBlank()) date = " • " + DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(Instant.parse(expiry));
            } catch (Exception ignored) {}
            label = "Lisans: " + (status.isBlank() ? "bilinmiyor" : status) + (plan.isBlank() ? "" : " • " + plan) + date;
        }).whenComplete((ok, error) -> {
            if (error != null) {
                authenticated = false;
                label = "Lisans alınamadı: " + root(error);
            }
        });
    }

    /**
     * Reports the innermost cause's message, or its toString when it has no message.
     */
    private static String root(Throwable t) { while (t.getCause() != null) t = t.getCause(); return t.getMessage() == null ? t.toString() : t.getMessage(); }
}
