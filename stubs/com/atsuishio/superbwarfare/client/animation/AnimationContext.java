// Stand-in for Superb Warfare's vehicle animation context: the model's animations by name, each playing or not;
// every play and stop is recorded in the owning instance's call list.
package com.atsuishio.superbwarfare.client.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnimationContext {
    private final Map<String, Boolean> animations = new LinkedHashMap<>();
    private final List<String> calls;

    AnimationContext(Collection<String> names, List<String> calls) {
        for (String name : names) {
            animations.put(name, false);
        }
        this.calls = calls;
    }

    /** Animation name → whether it is playing. */
    public Map<String, Boolean> getAnimations() {
        return Collections.unmodifiableMap(animations);
    }

    public void playAnimation(String name, AnimationPlayType type, int transitionTicks) {
        calls.add("play " + name + " " + type + " " + transitionTicks);
        animations.computeIfPresent(name, (k, playing) -> true);
    }

    public void stopAnimation(String name, int transitionTicks) {
        calls.add("stop " + name + " " + transitionTicks);
        animations.computeIfPresent(name, (k, playing) -> false);
    }
}
