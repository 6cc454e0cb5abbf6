/*
 * Listens to the DH before-render event and publishes the near plane, the far plane and a copied
 * matrix through volatile static fields that other classes, such as DhDepthDirection, read. The
 * render parameter is found by scanning the event object's public fields. Each value is read by
 * reflection, first as a public field and then as a declared field up the class hierarchy. Values
 * are published only when far is greater than near; otherwise the earlier values persist. Every
 * failure inside the handler is swallowed.
 */
package com.weltatra.superbhorizons.client;

import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBeforeRenderEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.weltatra.superbhorizons.SuperbHorizons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * DH の beforeRender イベントを購読して近/遠クリップ平面 ({@link #nearClip},
 * {@link #farClip}) と {@link #mvmProj} (dhMvmProjMatrix) を取得する。
 *
 * <p>値は {@code DhApiRenderParam.{nearClipPlane, farClipPlane, dhMvmProjMatrix}} から
 * 反射で読む (公開フィールド、無ければ宣言フィールド)。
 */
public class DhDepthHook extends DhApiBeforeRenderEvent {

    /**
     * Zero until the first valid capture, so check captured before using these.
     */
    public static volatile float nearClip = 0.0F;
    public static volatile float farClip = 0.0F;
    /** 有効な near/far を 1 回以上取得できたかどうか。 */
    public static volatile boolean captured = false;
    /** DH の dhMvmProjMatrix の値 (float[16] 以上)。null = 未取得。 */
    public static volatile float[] mvmProj = null;
    /**
     * Set only after DH accepts the listener, so failed attempts can be retried.
     */
    private static boolean registered = false;
    /**
     * Limits the capture log message to the first valid capture.
     */
    private static boolean loggedFirstCapture = false;
    /** 一度でも beforeRender が呼ばれたかどうか (診断用)。 */
    public static volatile boolean everCalled = false;

    /** DH の beforeRender イベントを登録する。失敗したら false (後で再試行できる)。 */
    public static boolean register() {
        if (registered) return true;
        try {
            Object result = DhApiEventRegister.on(DhApiBeforeRenderEvent.class, new DhDepthHook());
            if (!DhDepthTexture.succeeded(result)) {
                // describe renders the result's public fields, so the failure reason shows up in
                // the log.
                SuperbHorizons.LOGGER.warn("[Superb Horizons] DH 描画イベントを登録できませんでした (後でもう一度試します) -> {}", describe(result));
                return false;
            }
            registered = true;
            SuperbHorizons.LOGGER.info("[Superb Horizons] DH 描画イベントを登録しました -> {}", describe(result));
            return true;
        } catch (Throwable e) {
            SuperbHorizons.LOGGER.warn("[Superb Horizons] DH 描画イベントの登録に失敗 (後でもう一度試します)", e);
            return false;
        }
    }

    @Override
    public void beforeRender(DhApiCancelableEventParam<DhApiRenderParam> param) {
        // Set before any parsing, so diagnostics can tell "never fired" apart from "fired but
        // values unreadable".
        everCalled = true;
        try {
            Object renderParam = extractRenderParam(param);
            if (renderParam == null) return;

            Float near = readFloat(renderParam, "nearClipPlane");
            Float far = readFloat(renderParam, "farClipPlane");
            // far > near の有効な値のときだけ採用する
            if (near == null || far == null || far <= near) return;
            // The planes are written before captured, so a reader that checks captured first finds
            // them already set.
            nearClip = near;
            farClip = far;
            captured = true;

            float[] m = readMatrix(renderParam, "dhMvmProjMatrix");
            // A missing matrix keeps the previous one instead of clearing it.
            if (m != null) mvmProj = m;

            if (!loggedFirstCapture) {
                loggedFirstCapture = true;
                SuperbHorizons.LOGGER.info("[Superb Horizons] DH の遠近設定を取得: near={} far={} ({})", near, far, renderParam.getClass().getName());
            }
        } catch (Throwable e) {
            // 毎フレーム呼ばれるので例外は黙って無視する
        }
    }

    /** param の公開フィールドから DhApiRenderParam 型の値を探す。 */
    private static Object extractRenderParam(Object param) throws IllegalAccessException {
        if (param == null) return null;
        // Takes the first public field whose value qualifies. getFields has no specified order, so
        // this expects only one such field.
        for (Field f : param.getClass().getFields()) {
            Object v = f.get(param);
            if (isRenderParam(v)) return v;
        }
        return null;
    }

    private static boolean isRenderParam(Object v) {
        if (v == null) return false;
        if (v instanceof DhApiRenderParam) return true;
        // 型名が DhApiRenderParam のクラス (またはそのサブクラス) も受け入れる
        for (Class<?> c = v.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals("DhApiRenderParam")) return true;
        }
        return false;
    }

    /** 診断用: 公開フィールドを 名前=値 で文字列化。 */
    private static String describe(Object o) {
        if (o == null) return "null";
        StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
        boolean first = true;
        // A field whose read throws is skipped, but its already-appended "name=" stays in the
        // output without a value.
        for (Field f : o.getClass().getFields()) {
            try {
                if (!first) sb.append(", ");
                first = false;
                sb.append(f.getName()).append('=').append(f.get(o));
            } catch (Throwable ignored) {}
        }
        return sb.append('}').toString();
    }

    /** フィールド name の行列オブジェクトから長さ 16 以上の float[] を取り出して複製する。
     *  公開 float[] フィールド、次に引数なしの get* メソッドを試す。取れなければ null。 */
    private static float[] readMatrix(Object obj, String name) {
        Object mat = null;
        // Tries the public field first, including inherited ones, then declared fields walking up
        // the superclasses. The first class that declares the name wins, even if its value is
        // null.
        try { mat = obj.getClass().getField(name).get(obj); } catch (Throwable ignored) {}
        if (mat == null) {
            for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    mat = f.get(obj);
                    break;
                } catch (Throwable ignored) {}
            }
        }
        if (mat == null) return null;
        // 行列オブジェクトの公開 float[] フィールド
        for (Field f : mat.getClass().getFields()) {
            try {
                Object v = f.get(mat);
                if (v instanceof float[] arr && arr.length >= 16) return arr.clone();
            } catch (Throwable ignored) {}
        }
        // float[] を返す get* メソッド
        for (Method m : mat.getClass().getMethods()) {
            // Fallback: any public no-argument get method that returns float[]. The first
            // qualifying result wins.
            if (m.getParameterCount() == 0 && m.getName().startsWith("get") && m.getReturnType() == float[].class) {
                try {
                    Object v = m.invoke(mat);
                    if (v instanceof float[] arr && arr.length >= 16) return arr.clone();
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /** フィールド name の数値を float で読む。読めなければ null。 */
    private static Float readFloat(Object obj, String name) {
        try {
            // Any Number is narrowed to float, e.g. a double 0.05 becomes 0.05f. A null or
            // non-numeric public field returns null without trying declared fields.
            Object v = obj.getClass().getField(name).get(obj);
            return v instanceof Number n ? n.floatValue() : null;
        } catch (Throwable e) {
            // Reached only when the public lookup throws, for instance when the field is not
            // public.
            for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    if (v instanceof Number n) return n.floatValue();
                } catch (Throwable ignored) {}
            }
            return null;
        }
    }
}
