/*
 * Mod entry point that NeoForge constructs with the mod event bus and container. It registers the
 * common config, hooks network registration onto the mod bus, and registers fire tracking. On the
 * client alone, it also sets up the depth-texture events.
 */
package com.weltatra.superbhorizons;

import com.mojang.logging.LogUtils;
import com.weltatra.superbhorizons.client.DhDepthTexture;
import com.weltatra.superbhorizons.network.NetworkHandler;
import com.weltatra.superbhorizons.server.FireTracker;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(SuperbHorizons.MODID)
public class SuperbHorizons {

    public static final String MODID = "superbhorizons";
    public static final Logger LOGGER = LogUtils.getLogger();

    public SuperbHorizons(IEventBus modBus, ModContainer container) {
        // 共通configだけ登録
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        modBus.addListener(NetworkHandler::register);

        // サーバー側の発射イベント受信
        FireTracker.register();

        // On a dedicated server this branch is skipped, so the client depth-texture hooks are
        // never registered there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // クライアントのみ: DH深度テクスチャ用のイベントを登録
            DhDepthTexture.registerEventsEarly();
        }
        LOGGER.info("[Superb Horizons] initialized");
    }
}
