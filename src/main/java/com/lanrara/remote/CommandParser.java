/*
 * Turns free-text input into a (type, target) pair by keyword checks in a fixed order on a
 * lowercased copy. Phrase rules that match anywhere in the text come first and produce targetless
 * commands. Suffix lists then choose disconnect, connect, reconnect or return-to-server, and the
 * text before the suffix, in its original case, becomes the target. Null or blank input gives
 * "empty"; anything else gives "unknown" with the raw text.
 */
package com.lanrara.remote;

import java.util.Locale;

public final class CommandParser {
    public record Parsed(String type, String target) {}

    public static Parsed parse(String input) {
        String raw = input == null ? "" : input.trim();
        String q = raw.toLowerCase(Locale.ROOT);
        if (q.isBlank()) return new Parsed("empty", "");
        // These checks use contains and come first, so any input holding one of these words is a
        // refresh even if it ends in an action suffix.
        if (q.contains("durum") || q.equals("status") || q.contains("yenile")) return new Parsed("refresh", "");
        if ((q.contains("client") || q.contains("afkcore")) && (q.contains("restart") || q.contains("yeniden başlat"))) return new Parsed("restart-client", "");
        if ((q.contains("tüm") || q.contains("hepsi") || q.contains("hepsini")) && (q.contains("restart") || q.contains("yeniden"))) return new Parsed("restart-all", "");
        if (q.contains("lobby") && (q.contains("düzelt") || q.contains("çıkar") || q.contains("geri") || q.contains("gönder"))) return new Parsed("fix-lobby", "");

        String[] disconnect = {" disconnect", " bağlantıyı kes", " baglantiyi kes", " kapat", " durdur"};
        // Each suffix starts with a space, so it must be a separate trailing word after some text.
        // The target is cut from raw to keep its case; "Steve connect" gives connect with target
        // "Steve".
        for (String suffix : disconnect) if (q.endsWith(suffix)) return new Parsed("disconnect", raw.substring(0, raw.length() - suffix.length()).trim());
        String[] connect = {" connect", " bağlan", " baglan", " aç", " ac", " başlat", " baslat"};
        for (String suffix : connect) if (q.endsWith(suffix)) return new Parsed("connect", raw.substring(0, raw.length() - suffix.length()).trim());
        // " restart" reaches this point only when the earlier restart rules failed: "Steve
        // restart" gives reconnect with target "Steve", while "client restart" already returned
        // restart-client.
        String[] reconnect = {" reconnect", " yeniden bağla", " yeniden bagla", " restart"};
        for (String suffix : reconnect) if (q.endsWith(suffix)) return new Parsed("reconnect", raw.substring(0, raw.length() - suffix.length()).trim());
        String[] ret = {" sunucuya dön", " sunucuya don", " geri dön", " geri don", " return"};
        for (String suffix : ret) if (q.endsWith(suffix)) return new Parsed("return-to-server", raw.substring(0, raw.length() - suffix.length()).trim());
        return new Parsed("unknown", raw);
    }
}
