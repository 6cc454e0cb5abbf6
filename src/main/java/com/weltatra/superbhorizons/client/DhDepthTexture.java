/*
 * Connects this mod to Distant Horizons only when the distanthorizons mod is loaded.
 * registerEventsEarly registers the before-render and apply-shader listeners as early as possible.
 * init runs once: it retries those registrations, adds the late apply-shader listener and resolves
 * the render proxy field by reflection. fetchDepthTextureId then reads the depth texture id
 * through that proxy on each call. succeeded is the shared check the hook classes apply to
 * registration results.
 */
package com.weltatra.superbhorizons.client;

import com.weltatra.superbhorizons.SuperbHorizons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Distant Horizons integration (reflection + event API).
 *
 * 1. Registers the DH event hooks ({@link DhDepthHook}, {@link DhApplyShaderHook}, {@link DhApplyShaderLateHook})
 * 2. Fetches the DH depth texture ID on demand (DhApi$Delayed.renderProxy.getDhDepthTextureId)
 */
public class DhDepthTexture {

    /**
     * Set at the start of init, so its body runs only once even if it fails partway.
     */
    private static boolean initialized = false;
    private static Method getDepthTextureIdMethod;
    private static Field renderProxyField;

    /** DH が居れば、他の DH アドオンより先に描画系イベントを登録しておく。 */
    public static void registerEventsEarly() {
        // Without DH, the hook classes, which extend DH API types, are never loaded.
        if (!ModList.get().isLoaded("distanthorizons")) return;
        try {
            boolean depth = DhDepthHook.register();
            boolean apply = DhApplyShaderHook.register();
            // The register calls return true when already registered, so a partial success here is
            // completed by init's retry.
            if (depth && apply) {
                SuperbHorizons.LOGGER.info("[Superb Horizons] DH events registered early (before other DH add-ons)");
            }
        } catch (Throwable e) {
            SuperbHorizons.LOGGER.warn("[Superb Horizons] early DH event registration failed; retrying on first frame", e);
        }
    }

    /** DH の結果オブジェクトの success フィールドを解釈する。
     *  success が false の Boolean のときだけ失敗とし、null や読めない場合は成功扱い。 */
    static boolean succeeded(Object result) {
        // For example, a result with success=false fails, while one whose success is true, missing
        // or not a Boolean passes.
        if (result == null) return true;
        Object success = readField(result, "success");
        return !(success instanceof Boolean b) || b;
    }

    /** DH が居ればイベントを登録し、描画プロキシへの反射ハンドルを準備する (1 回だけ)。 */
    public static void init() {
        if (initialized) return;
        initialized = true;

        if (!ModList.get().isLoaded("distanthorizons")) {
            SuperbHorizons.LOGGER.info("[Superb Horizons] Distant Horizons not found; DH integration disabled");
            return;
        }
        try {
            DhDepthHook.register();
            DhApplyShaderHook.register();
            // Registered here rather than in registerEventsEarly, so it is added after the early
            // pair.
            if (!DhApplyShaderLateHook.isRegistered()) DhApplyShaderLateHook.register();
            Class<?> delayed = Class.forName("com.seibel.distanthorizons.api.DhApi$Delayed");
            renderProxyField = delayed.getField("renderProxy");
            // renderProxy may still be null at this point; fetchDepthTextureId then resolves the
            // method lazily.
            Object proxy = renderProxyField.get(null);
            if (proxy != null) {
                getDepthTextureIdMethod = proxy.getClass().getMethod("getDhDepthTextureId");
            }
            SuperbHorizons.LOGGER.info("[Superb Horizons] DH integration ready");
        } catch (Throwable e) {
            SuperbHorizons.LOGGER.warn("[Superb Horizons] DH integration failed", e);
        }
    }

    /** Fetch the current DH depth texture ID via reflection. Returns -1 if not ready. */
    static int fetchDepthTextureId() {
        try {
            // -1 is returned on every not-ready path, including when DH is absent or init failed
            // before the field was set.
            if (renderProxyField == null) return -1; // not initialized
            Object proxy = renderProxyField.get(null);
            if (proxy == null) return -1;
            if (getDepthTextureIdMethod == null) {
                // Resolved against the proxy's runtime class the first time a proxy exists, then
                // cached.
                getDepthTextureIdMethod = proxy.getClass().getMethod("getDhDepthTextureId");
            }
            Object result = getDepthTextureIdMethod.invoke(proxy);
            if (result == null) return -1;

            Object success = readField(result, "success");
            // Checked the same way as in succeeded, but here a false success means there is no
            // texture yet.
            if (success instanceof Boolean b && !b) return -1;

            Object payload = readField(result, "payload");
            // Any numeric payload is narrowed to int, e.g. a Long 7 returns 7.
            if (payload instanceof Number n) return n.intValue();
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** 公開フィールドから値を読み取る。例外時は null。 */
    private static Object readField(Object obj, String name) {
        try {
            return obj.getClass().getField(name).get(obj);
        } catch (Throwable e) {
            return null;
        }
    }
}
