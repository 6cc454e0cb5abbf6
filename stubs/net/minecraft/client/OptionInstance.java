// Stand-in for Minecraft 1.21.1's net.minecraft.client.OptionInstance: a value with a change callback.
package net.minecraft.client;

import java.util.Objects;
import java.util.function.Consumer;

public class OptionInstance<T> {
    private T value;
    private final Consumer<T> onChange;

    public OptionInstance(T initial, Consumer<T> onChange) {
        this.value = initial;
        this.onChange = onChange;
    }

    public T get() {
        return value;
    }

    /**
     * No range check here, unlike Minecraft's validating set.
     */
    public void set(T value) {
        if (Objects.equals(this.value, value)) return;
        this.value = value;
        onChange.accept(value);
    }
}
