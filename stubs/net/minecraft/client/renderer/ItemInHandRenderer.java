// Stand-in for the host (Minecraft 1.20.1 client): draws held items (passed to the held-item layer only).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
