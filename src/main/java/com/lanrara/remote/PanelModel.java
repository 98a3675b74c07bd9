/*
 * Turns an arbitrary JSON panel payload into accounts, devices, chat lines and rules. It walks
 * every object recursively and recognises each by the keys it carries, trying alternate key
 * spellings in order. The device ID of an enclosing device object is passed down, so nested
 * accounts and chats inherit it. Devices whose heartbeat is over 180 seconds old are pruned
 * together with their whole subtree. After the walk, accounts are deduplicated and sorted by name
 * with a Turkish collator, and the query methods only read the resulting lists.
 */
package com.lanrara.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Collator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PanelModel {
    /**
     * Never null: a missing payload becomes an empty object.
     */
    private final JsonObject raw;
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Device IDs in the order first seen; the first is treated as the primary device.
     */
    private final List<String> deviceIds = new ArrayList<>();
    private final Map<String, String> publicKeys = new HashMap<>();
    private final Map<String, String> platforms = new HashMap<>();
    private final List<ChatLine> chats = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();

    public record Account(String id, String name, String username, String state, String server, String deviceId) {
        /**
         * Keyword matching on the lowercased state: an offline-like word beats any online-like
         * word, and a state matching neither counts as inactive. E.g. "reconnecting" is active,
         * but "disconnected" is not, even though it contains "connected".
         */
        public boolean isActive() {
            String value = norm(state);
            if (containsAny(value, "offline", "disconnect", "inactive", "inaktif", "kapalı", "kapali")) return false;
            return containsAny(value, "online", "connected", "aktif", "connecting", "reconnecting", "lobby", "hub", "spawned", "ready");
        }

        public boolean isLobby() {
            // Needs both activity and "lobby" or "hub" in the state or the server name, e.g. state
            // "online" with server "Hub-2".
            return isActive() && containsAny(state + " " + server, "lobby", "hub");
        }

        /**
         * Checks run in priority order: disconnected, lobby, reconnect, connecting, then
         * connected. "reconnect" must be tested first because "reconnecting" also contains
         * "connecting". Any other non-blank state is shown uppercased, and a blank one as UNKNOWN.
         */
        public String displayState() {
            String value = norm(state);
            if (containsAny(value, "offline", "disconnect", "inactive", "inaktif", "kapalı", "kapali")) return "DISCONNECTED";
            if (isLobby()) return "LOBBY";
            if (value.contains("reconnect")) return "RECONNECT";
            if (value.contains("connecting")) return "CONNECTING";
            if (containsAny(value, "online", "connected", "aktif")) return "CONNECTED";
            if (containsAny(value, "offline", "disconnect", "kapalı", "kapali")) return "DISCONNECTED";
            return value.isBlank() ? "UNKNOWN" : value.toUpperCase(Locale.ROOT);
        }
    }

    public record ChatLine(String accountId, String accountName, String message, String deviceId) {}
    public record Rule(String id, String trigger, String message, String accountId, String deviceId, boolean active) {}

    public PanelModel(JsonObject raw) {
        this.raw = raw == null ? new JsonObject() : raw;
        walk(this.raw, "");
        deduplicateAccounts();
        // PRIMARY strength ignores case and accents, so names differing only in those compare
        // equal and keep their walk order, since List.sort is stable.
        Collator collator = Collator.getInstance(Locale.forLanguageTag("tr"));
        collator.setStrength(Collator.PRIMARY);
        accounts.sort((a, b) -> collator.compare(a.name(), b.name()));
    }

    public String primaryDeviceId() { return deviceIds.isEmpty() ? "" : deviceIds.get(0); }

    /**
     * Uses the device of the first account in sorted order whose device reports a Linux platform,
     * and falls back to the primary device.
     */
    public String ruleDeviceId() {
        for (Account account : accounts) {
            String platform = norm(platforms.getOrDefault(account.deviceId(), ""));
            if (platform.contains("linux")) return account.deviceId();
        }
        return primaryDeviceId();
    }

    public String publicKey(String deviceId) { return publicKeys.getOrDefault(deviceId, ""); }

    public String deviceLabel(String deviceId) {
        String platform = norm(platforms.getOrDefault(deviceId, ""));
        if (platform.contains("linux")) return "Linux";
        if (platform.contains("lite")) return "Lite";
        if (platform.contains("win32") || platform.contains("windows")) return "Masaüstü";
        return "VDS";
    }
    public String primaryDeviceLabel() {
        String id = primaryDeviceId();
        if (id.isBlank()) return "";
        // IDs longer than 10 characters are cut to their first 8, e.g. a 36-character UUID shows
        // only 8 characters.
        return "VDS • " + (id.length() <= 10 ? id : id.substring(0, 8));
    }
    public List<Account> accounts() { return List.copyOf(accounts); }
    public List<ChatLine> chats(String accountId) { return chats(accountId, ""); }
    public List<ChatLine> chats(String accountId, String deviceId) { return chats(accountId, "", deviceId); }
    /**
     * Filters by normalised account ID and device; a blank ID or device applies no filter, and a
     * line with no device matches any device. Only when the ID finds nothing and a name is given
     * does it retry, matching the name against either the line's name or its ID.
     */
    public List<ChatLine> chats(String accountId, String accountName, String deviceId) {
        String id = norm(accountId);
        String name = norm(accountName);
        String device = norm(deviceId);
        List<ChatLine> byId = chats.stream()
                .filter(line -> (id.isBlank() || id.equals(norm(line.accountId())))
                        && (device.isBlank() || norm(line.deviceId()).isBlank() || device.equals(norm(line.deviceId()))))
                .toList();
        if (!byId.isEmpty() || name.isBlank()) return byId;
        // Fall back to matching by account name when no line matches the id
        return chats.stream()
                .filter(line -> (name.equals(norm(line.accountName())) || name.equals(norm(line.accountId())))
                        && (device.isBlank() || norm(line.deviceId()).isBlank() || device.equals(norm(line.deviceId()))))
                .toList();
    }
    public List<Rule> rules() { return List.copyOf(rules); }
    public long onlineCount() { return accounts.stream().filter(Account::isActive).count(); }
    public long lobbyCount() { return accounts.stream().filter(Account::isLobby).count(); }

    public String summary() {
        if (deviceIds.isEmpty() && accounts.isEmpty()) return "Panel bağlı; VDS heartbeat verisi bekleniyor.";
        // Reports at least one device once any account exists, even when the accounts were found
        // outside any device object.
        return "VDS: " + Math.max(1, deviceIds.size()) + " • Hesap: " + accounts.size()
                + " • Aktif: " + onlineCount() + " • Lobby: " + lobbyCount();
    }

    public Account findAccount(String query) { return findAccount(query, ""); }
    /**
     * The first pass needs an exact name or ID match; the second accepts a substring either way,
     * so "steve" matches "Steve_01" and "steve_01_alt" matches "steve_01". deviceId must be
     * non-null, and blank means any device.
     */
    public Account findAccount(String query, String deviceId) {
        String q = norm(query);
        if (q.isBlank()) return null;
        for (Account account : accounts) if ((deviceId.isBlank() || deviceId.equals(account.deviceId())) && (norm(account.name).equals(q) || norm(account.id).equals(q))) return account;
        for (Account account : accounts) if ((deviceId.isBlank() || deviceId.equals(account.deviceId())) && (norm(account.name).contains(q) || q.contains(norm(account.name)))) return account;
        return null;
    }

    public List<Account> lobbyAccounts() { return accounts.stream().filter(Account::isLobby).toList(); }

    /**
     * Each object is tested separately as a chat line, a rule and a device or account, so one
     * object can yield several records. Its fields are then walked with the effective device ID.
     */
    private void walk(JsonElement element, String inheritedDeviceId) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) walk(child, inheritedDeviceId);
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject object = element.getAsJsonObject();
        // Any type containing "chat" qualifies, which already covers the two longer names.
        String type = norm(first(object, "level", "kind", "type"));
        if (containsAny(type, "mc-chat", "minecraft-chat", "chat")) {
            String message = first(object, "message", "text", "content");
            String deviceId = first(object, "deviceId", "device_id");
            if (!message.isBlank()) {
                chats.add(new ChatLine(first(object, "accountId", "account_id", "profileId"),
                        first(object, "accountName", "profileName", "username"), message,
                        deviceId.isBlank() ? inheritedDeviceId : deviceId));
            }
        }
        // A rule needs trigger, message and active keys plus a non-blank id, trigger and message;
        // it takes the device inherited from its parent, not one of its own.
        if (object.has("trigger") && object.has("message") && object.has("active")) {
            String id = first(object, "id");
            String trigger = first(object, "trigger");
            String message = first(object, "message");
            if (!id.isBlank() && !trigger.isBlank() && !message.isBlank()) {
                rules.add(new Rule(id, trigger, message, first(object, "accountId"), inheritedDeviceId,
                        object.get("active").getAsBoolean()));
            }
        }
        // Falls back to the object's own id, so an object with an id and any device-only key, such
        // as platform or accounts, counts as a device.
        String deviceId = first(object, "deviceId", "device_id", "id");
        if (looksLikeDevice(object, deviceId)) {
            // Skip devices without a recent heartbeat, including everything nested under them
            if (isStaleDevice(object)) return;
            addDevice(deviceId);
            String platform = first(object, "platform");
            if (!platform.isBlank()) platforms.put(deviceId, platform);
            String publicKey = first(object, "publicKey");
            if (!publicKey.isBlank()) publicKeys.put(deviceId, publicKey);
        } else deviceId = inheritedDeviceId;

        String name = first(object, "profileName", "name", "username", "accountName", "displayName");
        String id = first(object, "accountId", "account_id", "id", "uuid");
        String state = first(object, "state", "status", "connectionState");
        String server = first(object, "currentServer", "server", "serverName", "targetServer");
        // An account needs a name plus a state or a server, and must not itself look like a
        // device; without an ID, its name serves as its identity.
        if (!name.isBlank() && (!state.isBlank() || !server.isBlank()) && !looksLikeDevice(object, id)) {
            String accountDeviceId = first(object, "deviceId", "device_id");
            if (accountDeviceId.isBlank()) accountDeviceId = deviceId;
            String stableId = id.isBlank() ? name : id;
            final String duplicateDeviceId = accountDeviceId;
            // The same ID on the same device is kept once, and the first occurrence wins;
            // deduplicateAccounts then merges further by username and server.
            if (accounts.stream().noneMatch(account -> account.deviceId().equals(duplicateDeviceId)
                    && account.id().equals(stableId))) {
                accounts.add(new Account(stableId, name, first(object, "username"), state, server, accountDeviceId));
            }
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) walk(entry.getValue(), deviceId);
    }

    /**
     * A non-blank ID plus any one of five device-only keys marks an object as a device.
     */
    private static boolean looksLikeDevice(JsonObject object, String id) {
        return id != null && !id.isBlank() && (object.has("platform") || object.has("appVersion") || object.has("lastSeenAt") || object.has("resources") || object.has("accounts"));
    }

    /**
     * A missing or unparseable timestamp keeps the device; only an ISO-8601 instant older than 180
     * seconds marks it stale, e.g. one seen 200 seconds ago.
     */
    private static boolean isStaleDevice(JsonObject object) {
        String value = first(object, "lastSeenAt", "lastHeartbeatAt", "updatedAt");
        if (value.isBlank()) return false;
        try {
            Instant seen = Instant.parse(value);
            return seen.isBefore(Instant.now().minusSeconds(180));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void addDevice(String value) { if (value != null && !value.isBlank() && !deviceIds.contains(value)) deviceIds.add(value); }

    /**
     * Accounts that have both a username and a server are keyed by device, username and server;
     * the rest are keyed by device and ID. LinkedHashMap keeps each key at its first-seen position
     * even when a later active duplicate replaces the entry.
     */
    private void deduplicateAccounts() {
        Map<String, Account> unique = new LinkedHashMap<>();
        for (Account account : accounts) {
            String key = !account.username().isBlank() && !account.server().isBlank()
                    ? norm(account.deviceId()) + "|user|" + norm(account.username()) + "|" + norm(account.server())
                    : norm(account.deviceId()) + "|id|" + norm(account.id());
            Account previous = unique.get(key);
            // An active entry replaces an inactive duplicate, never the other way round
            if (previous == null || (!previous.isActive() && account.isActive())) unique.put(key, account);
        }
        accounts.clear();
        accounts.addAll(unique.values());
    }

    /**
     * Returns the first non-blank primitive value among the keys, as text, or an empty string;
     * objects and arrays under a key are skipped.
     */
    private static String first(JsonObject object, String... keys) {
        for (String key : keys) {
            try {
                if (!object.has(key) || object.get(key).isJsonNull() || !object.get(key).isJsonPrimitive()) continue;
                String value = object.get(key).getAsString();
                if (!value.isBlank()) return value;
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Both sides are lowercased and trimmed, so this is a case-insensitive substring search.
     */
    private static boolean containsAny(String source, String... values) {
        String normalized = norm(source);
        for (String value : values) if (normalized.contains(norm(value))) return true;
        return false;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the user's locale, so Turkish rules cannot turn
     * "I" into a dotless i.
     */
    private static String norm(String value) { return value == null ? "" : value.toLowerCase(Locale.ROOT).trim(); }
}
