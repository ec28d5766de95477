// Stand-in for the host (Minecraft 1.20.1 client): the built-in skins picked by UUID.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public static ResourceLocation m_118627_(UUID id) {
        int index = Math.floorMod(id.hashCode(), NAMES.length * 2);
        String model = index < NAMES.length ? "slim" : "wide";
        return new ResourceLocation("minecraft", "textures/entity/player/" + model + "/" + NAMES[index % NAMES.length] + ".png");
    }
}
