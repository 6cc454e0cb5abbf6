// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.client.animation.AnimationPlayType: how an animation plays.
package com.atsuishio.superbwarfare.client.animation;

public enum AnimationPlayType {
    /** Plays once and holds the last frame. */
    PLAY_ONCE_HOLD
}
