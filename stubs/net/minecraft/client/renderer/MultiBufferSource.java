// Stand-in for the host (Minecraft 1.20.1 client): the vertex buffers a renderer draws into (passed through only).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
