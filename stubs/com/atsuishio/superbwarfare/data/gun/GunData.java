// Stand-in for Superb Warfare's com.atsuishio.superbwarfare.data.gun.GunData: one weapon's properties and its
// changing state (ammo, fire index, selected ammo), plus the wire form of a vehicle's weapon map.
package com.atsuishio.superbwarfare.data.gun;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

public class GunData {
    private static final int MAX_NAME_LENGTH = 256;
    private static final int MAX_WEAPONS = 64;
    private static final int MAX_POSITIONS = 64;

    /** Weapon name → its GunData, in the vehicle's order. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Map<String, GunData>> MAP_STREAM_CODEC =
            StreamCodec.ofMember(GunData::writeMap, GunData::readMap);

    private final ShootPos shootPos;
    private final ProjectileInfo projectile;
    private final AtomicInteger ammo;
    private final AtomicInteger fireIndex = new AtomicInteger();
    private final AtomicInteger selectedAmmo = new AtomicInteger();

    public GunData(ShootPos shootPos, ProjectileInfo projectile, int ammo) {
        this.shootPos = shootPos;
        this.projectile = projectile;
        this.ammo = new AtomicInteger(ammo);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(GunProp<T> prop) {
        if (prop == GunProp.SHOOT_POS) {
            return (T) shootPos;
        }
        if (prop == GunProp.PROJECTILE) {
            return (T) projectile;
        }
        throw new IllegalArgumentException("Unknown gun property " + prop);
    }

    public AtomicInteger getAmmo() {
        return ammo;
    }

    public AtomicInteger getFireIndex() {
        return fireIndex;
    }

    public AtomicInteger getSelectedAmmo() {
        return selectedAmmo;
    }

    private static void writeMap(Map<String, GunData> map, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(map.size());
        for (Map.Entry<String, GunData> e : map.entrySet()) {
            buf.writeUtf(e.getKey(), MAX_NAME_LENGTH);
            e.getValue().write(buf);
        }
    }

    private static Map<String, GunData> readMap(RegistryFriendlyByteBuf buf) {
        int count = readCount(buf, MAX_WEAPONS);
        Map<String, GunData> map = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String name = buf.readUtf(MAX_NAME_LENGTH);
            map.put(name, read(buf));
        }
        return map;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(projectile.getItemId(), MAX_NAME_LENGTH);
        buf.writeFloat(projectile.getSpeed());
        buf.writeVarInt(shootPos.getPositions().size());
        for (Vec3 p : shootPos.getPositions()) {
            buf.writeFloat((float) p.x);
            buf.writeFloat((float) p.y);
            buf.writeFloat((float) p.z);
        }
        buf.writeBoolean(shootPos.getBoundUpWithAmmoAmount());
        buf.writeVarInt(ammo.get());
        buf.writeVarInt(fireIndex.get());
        buf.writeVarInt(selectedAmmo.get());
    }

    private static GunData read(RegistryFriendlyByteBuf buf) {
        ProjectileInfo projectile = new ProjectileInfo(buf.readUtf(MAX_NAME_LENGTH), buf.readFloat());
        int count = readCount(buf, MAX_POSITIONS);
        List<Vec3> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()));
        }
        GunData data = new GunData(new ShootPos(positions, buf.readBoolean()), projectile, buf.readVarInt());
        data.fireIndex.set(buf.readVarInt());
        data.selectedAmmo.set(buf.readVarInt());
        return data;
    }

    private static int readCount(RegistryFriendlyByteBuf buf, int max) {
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new IllegalStateException("Count " + count + " outside 0.." + max);
        }
        return count;
    }
}
