/*
 * Connects the client side of the mod to NeoForge's mod event bus, on the client only: five key
 * mappings, one model layer definition, renderers for a block entity and three entity types, one
 * extra model and a HUD layer. Each handler only hands prebuilt objects or factories to its
 * registration event. The key mappings are built as static fields when the class loads, so the
 * instances registered here are the same ones that other code reads through those fields.
 */
package net.torletra.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.torletra.TorleTra;
import net.torletra.registry.ModBlocks;
import net.torletra.registry.ModEntities;

/** MOD-bus client wiring: keybinds, layer definitions, renderers, models and the HUD layer. */
@EventBusSubscriber(modid = "torletra", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {

    /**
     * Holds only static fields and event handlers, so it is never instantiated.
     */
    private ClientModEvents() {
    }

    /** Open-bank key, unbound by default. */
    public static final KeyMapping OPEN_BANK = new KeyMapping(
            "key.torletra.open_bank", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            "key.categories.torletra");

    /** Open-shop key, unbound by default. */
    public static final KeyMapping OPEN_SHOP = new KeyMapping(
            "key.torletra.open_shop", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            "key.categories.torletra");

    /** Test menu key, unbound by default. */
    public static final KeyMapping OPEN_TEST = new KeyMapping(
            "key.torletra.test_menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            "key.categories.torletra");

    /** Find-in-shop key, active in any context, unbound by default. */
    public static final KeyMapping FIND_IN_SHOP = new KeyMapping(
            "key.torletra.find_in_shop", KeyConflictContext.UNIVERSAL,
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            "key.categories.torletra");

    /** Price explorer key, active in any context, unbound by default. */
    public static final KeyMapping PRICE_EXPLORER = new KeyMapping(
            "key.torletra.price_explorer", KeyConflictContext.UNIVERSAL,
            InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            "key.categories.torletra");

    /**
     * All five mappings use InputConstants.UNKNOWN as their key, so none is bound until the player
     * picks one in the controls menu, and they all share the key.categories.torletra category.
     */
    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN_BANK);
        event.register(OPEN_SHOP);
        event.register(OPEN_TEST);
        event.register(FIND_IN_SHOP);
        event.register(PRICE_EXPLORER);
    }

    /**
     * Binds DebtCollectorModel.LAYER to createBodyLayer, which builds the model's mesh when layers
     * are baked.
     */
    @SubscribeEvent
    public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(DebtCollectorModel.LAYER, DebtCollectorModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Constructor references act as renderer factories; the event supplies each one its
        // context when the renderers are created.
        event.registerBlockEntityRenderer(ModBlocks.SELL_BIN_BE.get(), SellBinRenderer::new);
        event.registerEntityRenderer(ModEntities.DEBT_COLLECTOR.get(), DebtCollectorRenderer::new);
        // Coins render as full-bright billboarded items; the big coin at triple scale.
        event.registerEntityRenderer(ModEntities.THROWN_COIN.get(),
                ctx -> new ThrownItemRenderer<>(ctx, 1.0f, true));
        // ThrownItemRenderer takes the scale and then the full-bright flag, so the only difference
        // from the thrown coin is 3.0 instead of 1.0.
        event.registerEntityRenderer(ModEntities.BIG_COIN.get(),
                ctx -> new ThrownItemRenderer<>(ctx, 3.0f, true));
    }

    /**
     * Asks the model loader to also load and bake the model at SellBinRenderer.LID, which is how a
     * model used outside block states and item models gets baked.
     */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(SellBinRenderer.LID);
    }

    @SubscribeEvent
    public static void registerHud(RegisterGuiLayersEvent event) {
        // registerAboveAll draws the balance layer after every other layer, so it sits on top of
        // the vanilla HUD; its id comes from TorleTra.id("balance").
        event.registerAboveAll(TorleTra.id("balance"), BalanceHud::render);
    }
}
