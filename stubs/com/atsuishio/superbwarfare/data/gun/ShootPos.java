// Stand-in for Superb Warfare's shoot-position property (GunProp.SHOOT_POS): the weapon's barrel positions, relative
// to the vehicle and unrotated, and whether the barrel in use follows the remaining ammo instead of cycling.
package com.atsuishio.superbwarfare.data.gun;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public class ShootPos {
    private final List<Vec3> positions;
    private final boolean boundUpWithAmmoAmount;

    public ShootPos(List<Vec3> positions, boolean boundUpWithAmmoAmount) {
        this.positions = List.copyOf(positions);
        this.boundUpWithAmmoAmount = boundUpWithAmmoAmount;
    }

    public List<Vec3> getPositions() {
        return positions;
    }

    public boolean getBoundUpWithAmmoAmount() {
        return boundUpWithAmmoAmount;
    }
}
