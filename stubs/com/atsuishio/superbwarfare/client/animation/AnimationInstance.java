// Stand-in for Superb Warfare's client-side vehicle animation instance: takes weapon fire cues and owns the
// animation context; it records every call (host side: getCalls).
package com.atsuishio.superbwarfare.client.animation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AnimationInstance {
    private final List<String> calls = new ArrayList<>();
    private final AnimationContext context;

    public AnimationInstance(Collection<String> animationNames) {
        this.context = new AnimationContext(animationNames, calls);
    }

    /** A weapon (snake_case name) fired from the given barrel. */
    public void fire(String weapon, int index) {
        calls.add("fire " + weapon + " " + index);
    }

    public AnimationContext getContext() {
        return context;
    }

    /** Host side: the calls made on this instance and its context, oldest first. */
    public List<String> getCalls() {
        return Collections.unmodifiableList(calls);
    }
}
