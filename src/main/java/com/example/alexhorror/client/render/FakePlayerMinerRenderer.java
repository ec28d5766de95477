/*
 * Binds the fake player miner to the shared fake-player renderer, passing only the client's
 * renderer context up.
 */
package com.example.alexhorror.client.render;

import com.example.alexhorror.entity.FakePlayerMinerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class FakePlayerMinerRenderer extends AbstractFakePlayerRenderer<FakePlayerMinerEntity> {

    public FakePlayerMinerRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
