/*
 * Registers the fake player miner entity type through Forge's deferred entity registry when the
 * mod is constructed. It then hands Forge that type's attributes on the mod bus, and its renderer
 * on the client only. Both event handlers call get() on the registry object. They therefore rely
 * on the constructor having attached the deferred register to the mod event bus before those
 * events fire.
 */
package com.example.alexhorror;

import com.example.alexhorror.client.render.FakePlayerMinerRenderer;
import com.example.alexhorror.entity.FakePlayerMinerEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(AlexHorrorMod.MODID)
public class AlexHorrorMod {
   /**
    * EventDirector's subscriber annotation repeats this id as a string literal, so renaming the
    * mod id means changing both.
    */
   public static final String MODID = "alexhorror";
   public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

   private static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MODID);

   /**
    * The supplier runs only when Forge fires entity registration. The registry name and the
    * builder's string argument both spell alexhorror:fake_player_miner.
    */
   public static final RegistryObject<EntityType<FakePlayerMinerEntity>> FAKE_PLAYER_MINER =
      ENTITY_TYPES.register("fake_player_miner", () -> EntityType.Builder.m_20704_(FakePlayerMinerEntity::new, MobCategory.CREATURE)
         .m_20699_(0.6F, 1.8F)
         .m_20712_(MODID + ":fake_player_miner"));

   public AlexHorrorMod() {
      // Attaching the deferred register is what makes FAKE_PLAYER_MINER resolvable; without it,
      // get() in the handlers below would fail.
      ENTITY_TYPES.register(FMLJavaModLoadingContext.get().getModEventBus());
      LOGGER.info("Alex Horror loaded");
   }

   @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD)
   public static class ModEvents {
      @SubscribeEvent
      public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
         // The type registered above needs an attribute entry supplied through this event.
         event.put(FAKE_PLAYER_MINER.get(), FakePlayerMinerEntity.createAttributes().m_22265_());
      }
   }

   // Registered by the loader on the client only, so servers never load renderer classes.
   @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
   public static class ClientModEvents {
      @SubscribeEvent
      public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
         // The renderer constructor acts as the provider, and Forge calls it with the client's
         // renderer context.
         event.registerEntityRenderer(FAKE_PLAYER_MINER.get(), FakePlayerMinerRenderer::new);
      }
   }
}
