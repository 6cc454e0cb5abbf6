// Stand-in for Minecraft 1.21.1's net.minecraft.util.RandomSource: a random number source, here over java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    float nextFloat();

    double nextDouble();

    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }
}
