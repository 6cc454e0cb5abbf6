// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player: an entity with a game profile, whose id
// is its UUID.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
