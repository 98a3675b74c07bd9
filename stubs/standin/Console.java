// Stand-in for the host (the game with its mod loader), as a console program. It loads the mod as
// the loader does, from fabric.mod.json on the classpath, runs the client loop (a tick every 50 ms)
// and reads commands from standard input, one a line; each runs on the client thread between ticks.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;

public final class Console {
    private final Minecraft mc = Minecraft.getInstance();
    private final List<ModMenuApi> modMenu = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        Console console = new Console();
        console.load();
        Thread loop = new Thread(console::loop, "Render thread");
        loop.setDaemon(true);
        loop.start();
        System.out.println("Komutlar: join, leave, key rshift, wait MS, click ETİKET [#N], type AD=METİN, drag X1 Y1 X2 Y2, esc, modmenu, screen, hud, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            if (command.isEmpty() || command.startsWith("#")) continue;
            if (command.equals("quit")) break;
            if (command.startsWith("wait ")) { Thread.sleep(Long.parseLong(command.substring(5).trim())); continue; }
            CompletableFuture<String> result = new CompletableFuture<>();
            console.mc.execute(() -> {
                try { result.complete(console.run(command)); }
                catch (Exception e) { result.complete("Hata: " + e); }
            });
            String out = result.get();
            if (!out.isEmpty()) System.out.println(out);
        }
    }

    /** Creates each client entrypoint and starts it; the modmenu ones are kept for their screens. */
    public void load() throws Exception {
        JsonObject mod;
        try (var reader = new InputStreamReader(Console.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entry must be a plain class name with an accessible no-argument constructor; Fabric
        // Loader also takes object entries and Class::member forms.
        for (JsonElement name : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) create(name)).onInitializeClient();
        if (entrypoints.has("modmenu")) for (JsonElement name : entrypoints.getAsJsonArray("modmenu")) modMenu.add((ModMenuApi) create(name));
    }

    private static Object create(JsonElement name) throws Exception {
        return Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
    }

    private void loop() {
        while (true) {
            long start = System.currentTimeMillis();
            // A tick that throws is printed and the loop goes on, where the game would stop with a
            // crash report.
            try { mc.tick(); } catch (Exception e) { e.printStackTrace(); }
            try { Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start))); } catch (InterruptedException e) { return; }
        }
    }

    /** Runs one command on the client thread and returns what it prints. */
    public String run(String command) {
        String[] parts = command.split(" ", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        Screen screen = mc.gui.screen();
        switch (parts[0]) {
            case "join" -> { mc.level = new ClientLevel(); return "Dünyaya girildi."; }
            case "leave" -> { mc.level = null; return "Dünyadan çıkıldı."; }
            case "key" -> {
                if (!arg.equals("rshift")) return "Bilinmeyen tuş: " + arg;
                // As in the game, a key press goes to the open screen; a binding is pressed only with none open.
                if (screen != null) return "Ekran açık; tuş ekrana gider (önce esc).";
                for (KeyMapping key : KeyMappingHelper.REGISTERED) if (key.key() == InputConstants.KEY_RSHIFT) key.click();
                return "";
            }
            case "click" -> {
                if (screen == null) return "Açık ekran yok.";
                // "click LABEL #N" picks the N-th button with that label, for labels used twice.
                boolean numbered = arg.matches(".* #\\d+");
                int nth = numbered ? Integer.parseInt(arg.substring(arg.lastIndexOf(" #") + 2)) : 1;
                String label = numbered ? arg.substring(0, arg.lastIndexOf(" #")) : arg;
                for (AbstractWidget widget : screen.children()) {
                    if (widget instanceof Button && widget.getMessage().getString().equals(label) && --nth == 0) {
                        MouseButtonEvent event = new MouseButtonEvent(widget.x + widget.width / 2.0, widget.y + widget.height / 2.0, 0);
                        screen.mouseClicked(event, false);
                        screen.mouseReleased(event);
                        return "";
                    }
                }
                return "Düğme yok: " + arg;
            }
            case "type" -> {
                int eq = arg.indexOf('=');
                if (screen == null || eq < 0) return "Kullanım: type AD=METİN";
                String name = arg.substring(0, eq);
                for (AbstractWidget widget : screen.children()) {
                    if (widget instanceof EditBox box && (box.getHint().getString().equals(name) || box.getMessage().getString().equals(name))) {
                        // Sets the whole value at once, with none of the per-key typing the game
                        // goes through.
                        box.setValue(arg.substring(eq + 1));
                        return "";
                    }
                }
                return "Alan yok: " + name;
            }
            case "drag" -> {
                String[] n = arg.split("\\s+");
                if (screen == null || n.length != 4) return "Kullanım: drag X1 Y1 X2 Y2";
                double x1 = Double.parseDouble(n[0]), y1 = Double.parseDouble(n[1]), x2 = Double.parseDouble(n[2]), y2 = Double.parseDouble(n[3]);
                MouseButtonEvent end = new MouseButtonEvent(x2, y2, 0);
                screen.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
                screen.mouseDragged(end, x2 - x1, y2 - y1);
                screen.mouseReleased(end);
                return "";
            }
            case "esc" -> { if (screen != null) screen.onClose(); return ""; }
            case "modmenu" -> {
                if (modMenu.isEmpty()) return "Mod Menu girişi yok.";
                mc.gui.setScreen(modMenu.get(0).getModConfigScreenFactory().create(screen));
                return "";
            }
            case "screen" -> {
                if (screen == null) return "(ekran yok)";
                GuiGraphicsExtractor g = new GuiGraphicsExtractor();
                screen.extractRenderState(g, -1, -1, 0);
                return "== " + screen.getClass().getSimpleName() + " ==\n" + print(g);
            }
            case "hud" -> {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor();
                // The HUD is drawn only on this command, not every frame as in the game.
                for (HudElement element : List.copyOf(HudElementRegistry.ELEMENTS.values())) element.extractRenderState(g, new DeltaTracker());
                return g.texts.isEmpty() ? "(HUD boş)" : "== HUD ==\n" + print(g);
            }
            default -> { return "Bilinmeyen komut: " + command; }
        }
    }

    /** The recorded texts, top to bottom, and those on one line left to right. */
    private static String print(GuiGraphicsExtractor g) {
        TreeMap<Integer, List<GuiGraphicsExtractor.Text>> rows = new TreeMap<>();
        for (GuiGraphicsExtractor.Text text : g.texts) rows.computeIfAbsent(text.y(), y -> new ArrayList<>()).add(text);
        StringBuilder out = new StringBuilder();
        for (List<GuiGraphicsExtractor.Text> row : rows.values()) {
            row.sort(Comparator.comparingInt(GuiGraphicsExtractor.Text::x));
            out.append("  ");
            for (GuiGraphicsExtractor.Text text : row) out.append(text.text()).append("   ");
            out.setLength(out.length() - 3);
            out.append('\n');
        }
        return out.toString().stripTrailing();
    }
}
