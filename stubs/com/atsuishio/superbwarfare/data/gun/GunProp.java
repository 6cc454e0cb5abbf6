// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.data.gun.GunProp: keys for reading a weapon's properties
// from its GunData.
package com.atsuishio.superbwarfare.data.gun;

public final class GunProp<T> {
    public static final GunProp<ShootPos> SHOOT_POS = new GunProp<>();
    public static final GunProp<ProjectileInfo> PROJECTILE = new GunProp<>();

    private GunProp() {
    }
}
