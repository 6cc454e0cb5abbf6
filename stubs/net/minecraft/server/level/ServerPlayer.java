// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayer: a player on the server, with the
// connection payloads are sent through, able to change dimension.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final Connection connection = new Connection();

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Leaves the current level (EntityLeaveLevelEvent), joins the target one, then PlayerChangedDimensionEvent. */
    public void changeDimension(ServerLevel target) {
        ServerLevel from = serverLevel();
        if (target == from) {
            return;
        }
        from.onEntityRemoved(this);
        setLevel(target);
        target.addFreshEntity(this);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
    }
}
