/*
 * Mod entry point: the constructor attaches each deferred register to the mod event bus, hooks
 * entity attributes, network payloads, data maps and a common-setup status log onto that bus, and
 * registers the server config spec. id() builds resource ids in the mod's namespace.
 */
package net.torletra;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.torletra.compat.QuestCompat;
import net.torletra.config.TorleTraConfig;
import net.torletra.network.ModNetwork;
import net.torletra.registry.ModAttachments;
import net.torletra.registry.ModBlocks;
import net.torletra.registry.ModCreativeTabs;
import net.torletra.registry.ModDataComponents;
import net.torletra.registry.ModDataMaps;
import net.torletra.registry.ModEntities;
import net.torletra.registry.ModItems;
import net.torletra.registry.ModLootModifiers;

import org.slf4j.Logger;

/**
 * The mod id doubles as the resource namespace for id() and as the "torletra" provider and
 * claim-source string used in ClaimService.
 */
@Mod(TorleTra.MODID)
public final class TorleTra {
    public static final String MODID = "torletra";
    /**
     * Used here only in the loading log line.
     */
    public static final String VERSION = "17.6.0";
    public static final Logger LOGGER = LogUtils.getLogger();

    public TorleTra(IEventBus modBus, ModContainer container) {
        // Deferred registers must be attached to the mod bus during construction, before registry
        // events fire, or their entries never register.
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModAttachments.ATTACHMENT_TYPES.register(modBus);
        ModDataComponents.COMPONENTS.register(modBus);
        ModLootModifiers.SERIALIZERS.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        modBus.addListener(ModEntities::attributes);
        modBus.addListener(ModNetwork::register);
        modBus.addListener(ModDataMaps::register);
        // Runs once, at common setup, after every register above has been filled.
        modBus.addListener((FMLCommonSetupEvent e) -> QuestCompat.logStatus());
        // SERVER configs load with each world, so TorleTraConfig values such as MAX_CLAIMS are
        // read at runtime rather than here.
        container.registerConfig(ModConfig.Type.SERVER, TorleTraConfig.SPEC);

        LOGGER.info("Quest Bridge {} loading", VERSION);
    }

    /**
     * Builds an id in this mod's namespace, e.g. id("claim") gives "torletra:claim".
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
