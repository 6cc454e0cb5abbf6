// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.api.event.ShootEvent: posted on the game bus when a
// weapon fires; Post comes after the shot.
package com.atsuishio.superbwarfare.api.event;

import net.neoforged.bus.api.Event;

public abstract class ShootEvent extends Event {
    private final ShootParameters parameters;

    protected ShootEvent(ShootParameters parameters) {
        this.parameters = parameters;
    }

    public ShootParameters getParameters() {
        return parameters;
    }

    public static class Post extends ShootEvent {
        public Post(ShootParameters parameters) {
            super(parameters);
        }
    }
}
