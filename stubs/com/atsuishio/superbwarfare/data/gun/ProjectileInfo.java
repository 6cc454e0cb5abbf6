// Stand-in for Superb Warfare's projectile property (GunProp.PROJECTILE): the entity type id the weapon fires and
// the launch speed in blocks per tick.
package com.atsuishio.superbwarfare.data.gun;

public class ProjectileInfo {
    private final String itemId;
    private final float speed;

    public ProjectileInfo(String itemId, float speed) {
        this.itemId = itemId;
        this.speed = speed;
    }

    public String getItemId() {
        return itemId;
    }

    public float getSpeed() {
        return speed;
    }
}
