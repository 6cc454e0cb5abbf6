// Stand-in for FML's net.neoforged.fml.ModList: which mods are loaded; the host sets the loaded ids.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {

    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host side: marks a mod id as loaded or not. */
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) {
            loaded.add(modId);
        } else {
            loaded.remove(modId);
        }
    }
}
