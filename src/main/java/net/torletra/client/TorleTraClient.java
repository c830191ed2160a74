/*
 * Client-only mod entry point: the constructor registers NeoForge's generic configuration screen
 * as this mod's config screen and registers ClientConfig.SPEC as the client config.
 */
package net.torletra.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "torletra", dist = Dist.CLIENT)
public final class TorleTraClient {
    public TorleTraClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }
}
