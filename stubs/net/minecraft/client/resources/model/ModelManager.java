// Stand-in for the host (Minecraft 1.20.1 client): the baked block and item models (passed to the armor layer only).
package net.minecraft.client.resources.model;

public class ModelManager {
}
