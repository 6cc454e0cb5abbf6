// Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry: values under ResourceLocation keys with numeric ids
// handed out in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<ResourceLocation, T> byKey = new HashMap<>();
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    /**
     * Registration is never refused for a frozen registry here, unlike Minecraft's MappedRegistry,
     * which throws once frozen.
     */
    public synchronized T register(ResourceLocation key, T value) {
        if (byKey.containsKey(key)) {
            throw new IllegalStateException("Duplicate registration for " + key);
        }
        if (keys.containsKey(value)) {
            throw new IllegalStateException("Value already registered as " + keys.get(value) + ", cannot add it as " + key);
        }
        ids.put(value, byId.size());
        byId.add(value);
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    /** The numeric id, or -1 for an unregistered value. */
    public synchronized int getId(T value) {
        Integer id = ids.get(value);
        return id != null ? id : -1;
    }

    public synchronized T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public synchronized ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    public synchronized T get(ResourceLocation key) {
        return byKey.get(key);
    }
}
