/*
 * Switches three Accelerated Rendering feature classes, found by reflection, to the vanilla
 * pipeline and later resets them. The first call to useVanillaPipeline resolves each class and its
 * two static no-argument methods once. Any lookup failure leaves both arrays null, after which
 * every call returns false and restore does nothing. A true result must be paired with
 * restore(true).
 */
package com.weltatra.superbhorizons.client;

import java.lang.reflect.Method;

/**
 * Accelerated Rendering の各 Feature に対し、反射でバニラ描画パイプラインへの
 * 切り替え (useVanillaPipeline) と解除 (resetPipeline) を行う小さな互換層。
 * Accelerated Rendering が無ければ何もしない。
 */
final class AcceleratedRenderingCompat {
    private AcceleratedRenderingCompat() {}

    private static final String[] FEATURES = {
        "com.github.argon4w.acceleratedrendering.features.entities.AcceleratedEntityRenderingFeature",
        "com.github.argon4w.acceleratedrendering.features.items.AcceleratedItemRenderingFeature",
        "com.github.argon4w.acceleratedrendering.features.text.AcceleratedTextRenderingFeature",
    };

    /**
     * Set before the lookup runs, so a failed lookup is never retried.
     */
    private static boolean lookedUp = false;
    private static Method[] useVanilla;
    private static Method[] reset;

    /** AR が居れば vanilla パイプラインを要求。返り値が true のとき restore(true) で必ず戻すこと。 */
    static boolean useVanillaPipeline() {
        if (!lookedUp) {
            lookedUp = true;
            try {
                Method[] u = new Method[FEATURES.length];
                Method[] r = new Method[FEATURES.length];
                for (int i = 0; i < FEATURES.length; i++) {
                    Class<?> c = Class.forName(FEATURES[i], true, AcceleratedRenderingCompat.class.getClassLoader());
                    u[i] = c.getMethod("useVanillaPipeline");
                    r[i] = c.getMethod("resetPipeline");
                }
                // Assigned only after every class resolved, so the two arrays are either both
                // complete or both null, and reset[i] pairs with useVanilla[i] by index.
                useVanilla = u; reset = r;
            } catch (Throwable ignored) {
                useVanilla = null; reset = null;
            }
        }
        if (useVanilla == null) return false;
        int pushed = 0;
        try {
            // pushed counts the switches that succeeded, so the catch resets only
            // reset[0..pushed-1]. For example, if the item feature throws, only the entity feature
            // is reset.
            for (Method m : useVanilla) { m.invoke(null); pushed++; }
            return true;
        } catch (Throwable e) {
            // 途中で失敗したら、既に切り替えた分だけ元に戻す
            for (int i = 0; i < pushed; i++) {
                try { reset[i].invoke(null); } catch (Throwable ignored) {}
            }
            return false;
        }
    }

    /** useVanillaPipeline() が true を返したときの対応 reset。 */
    static void restore(boolean pushed) {
        if (!pushed || reset == null) return;
        // Each reset is attempted even if an earlier one throws.
        for (Method m : reset) {
            try { m.invoke(null); } catch (Throwable ignored) {}
        }
    }
}
