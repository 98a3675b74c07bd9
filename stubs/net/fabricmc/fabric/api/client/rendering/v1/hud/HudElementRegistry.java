// Stand-in for the loader API's HUD registry (Fabric API): elements in the order they were attached.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public static final Map<Identifier, HudElement> ELEMENTS = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Ignores the after id and appends; Fabric API places the element right after that one.
     */
    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) { ELEMENTS.put(id, element); }
}
