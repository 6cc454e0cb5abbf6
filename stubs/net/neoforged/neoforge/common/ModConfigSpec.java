// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: a builder of typed config values kept by
// their dotted path (section.key). Values hold their default until set; set() rejects a value the validator
// refuses (out of range, or a list element the element validator refuses) with an IllegalArgumentException.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {

    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Every value by its dotted path, in definition order. */
    public Map<String, ConfigValue<?>> getValues() {
        // NeoForge's getValues() gives a nested UnmodifiableConfig rather than this flat map keyed
        // by dotted path.
        return values;
    }

    public static class Builder {

        private final List<String> sections = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private List<String> comment = List.of();

        /**
         * A pending comment() is not taken by the section here, so it lands on the next value,
         * while NeoForge attaches it to the section.
         */
        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            if (sections.isEmpty()) {
                throw new IllegalArgumentException("pop() without a matching push()");
            }
            sections.remove(sections.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), comment, defaultValue));
        }

        public ConfigValue<String> define(String key, String defaultValue) {
            return add(new ConfigValue<>(path(key), comment, defaultValue, v -> v instanceof String));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), comment, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(key), comment, defaultValue,
                    v -> v instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            if (!sections.isEmpty()) {
                throw new IllegalStateException("build() with sections still pushed: " + sections);
            }
            return new ModConfigSpec(values);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(sections);
            path.addAll(Arrays.asList(key.split("\\.")));
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String path = String.join(".", value.getPath());
            if (values.putIfAbsent(path, value) != null) {
                throw new IllegalArgumentException("Config value " + path + " is defined twice");
            }
            comment = List.of();
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {

        private final List<String> path;
        private final List<String> comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(List<String> path, List<String> comment, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
            if (!validator.test(defaultValue)) {
                throw new IllegalArgumentException("Default value " + defaultValue + " of " + String.join(".", path) + " is invalid");
            }
            this.value = defaultValue;
        }

        @Override
        public T get() {
            // Gives the default before anything is loaded, while NeoForge's get() throws
            // IllegalStateException until the config is loaded.
            return value;
        }

        public void set(T newValue) {
            // NeoForge's set() writes to the loaded config without running the validator, and it
            // throws when no config is loaded.
            if (!validator.test(newValue)) {
                throw new IllegalArgumentException("Value " + newValue + " is invalid for " + String.join(".", path));
            }
            value = newValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public List<String> getComment() {
            return comment;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, List<String> comment, boolean defaultValue) {
            super(path, comment, defaultValue, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, List<String> comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, List<String> comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }
    }
}
