package com.weltatra.superbhorizons.util;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * Переносит синхронизируемое состояние оружия ({@code GUN_DATA_MAP}) с серверной
 * сущности на клиентский двойник: {@link #write} упаковывает значение в байты,
 * {@link #apply} записывает их обратно в {@code EntityData} двойника.
 *
 * <p>Вся работа через reflection: {@code EntityDataAccessor} ищется как статическое
 * поле {@code GUN_DATA_MAP} через {@code getDeclaredField} по цепочке суперклассов до
 * {@link net.minecraft.world.entity.Entity} и кэшируется по классу. Если поле не
 * находится, методы возвращают {@code null}/{@code false}, без падения.</p>
 */
public final class GunDataSync {

    private GunDataSync() {
    }

    /** Класс сущности → найденный {@code EntityDataAccessor} или {@link #NONE}, если поля нет. */
    private static final Map<Class<?>, Object> ACCESSORS = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    /** Прочитать текущее синхронизируемое состояние оружия сервера и упаковать в байты для пакета. */
    public static byte[] write(Entity vehicle) {
        EntityDataAccessor accessor = accessor(vehicle.getClass());
        if (accessor == null) return null;
        try {
            Object value = vehicle.getEntityData().get(accessor);
            // Absent or empty maps produce null, so nothing is sent for an empty gun state.
            if (!(value instanceof Map<?, ?> m) || m.isEmpty()) return null;
            EntityDataSerializer<Object> serializer = (EntityDataSerializer<Object>) accessor.serializer();
            // Registry access and the NEOFORGE connection type are required by codecs that write
            // registry references.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(256), vehicle.registryAccess(), ConnectionType.NEOFORGE);
            serializer.codec().encode(buf, value);
            byte[] out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            buf.release();
            // Oversized payloads are dropped whole rather than truncated; for example, 40000
            // encoded bytes give null.
            return out.length <= MAX_BYTES ? out : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Применить присланный сервером набор к клиентскому {@code GunData}-набору двойника. */
    public static boolean apply(Entity dummy, byte[] data) {
        if (dummy == null || data == null) return false;
        EntityDataAccessor accessor = accessor(dummy.getClass());
        if (accessor == null) return false;
        try {
            EntityDataSerializer<Object> serializer = (EntityDataSerializer<Object>) accessor.serializer();
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), dummy.registryAccess(), ConnectionType.NEOFORGE);
            Object value = serializer.codec().decode(buf);
            // A null decode leaves the dummy's existing value untouched.
            if (value == null) return false;
            dummy.getEntityData().set(accessor, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ── reflection-поиск поля GUN_DATA_MAP ───────────────────────────────────

    private static EntityDataAccessor accessor(Class<?> clazz) {
        // Lookup runs once per class; a class without the field is cached as NONE so later calls
        // skip reflection and return null.
        Object found = ACCESSORS.computeIfAbsent(clazz, GunDataSync::findAccessor);
        return found == NONE ? null : (EntityDataAccessor) found;
    }

    private static Object findAccessor(Class<?> clazz) {
        // Stops before Entity itself, so a GUN_DATA_MAP declared on Entity is never considered;
        // the most derived class that declares the field wins.
        for (Class<?> c = clazz; c != null && c != Entity.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("GUN_DATA_MAP");
                // An instance field with this name is skipped and the search moves on to the
                // superclass.
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object v = f.get(null);
                if (!(v instanceof EntityDataAccessor)) continue;
                return v;
            } catch (NoSuchFieldException ignored) {
                // пойдём к следующему суперклассу
            } catch (Throwable ignored) {
                // Any failure other than a missing field ends the search and caches "no accessor"
                // for this class.
                return NONE;
            }
        }
        return NONE;
    }

    /** Верхняя граница размера упакованного состояния в байтах; больше — не отправляется. */
    public static final int MAX_BYTES = 32768;
}
