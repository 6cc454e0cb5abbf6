// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: the physical side, set by the host at start.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {

    public static Dist dist = Dist.CLIENT;
}
