/*
 * Covers the client-side trail rules for ghost projectiles. GhostTrails.parse turns one
 * "Class=style[:minSpeed]" config line into a Rule for a given simple class name. A live tank
 * shell's ghost is expected to leave cloud particles behind it only while ghostTrails is on and
 * its rules allow it. The trail helper runs some ticks under a rule list and counts the particles
 * the client level gathered in them. The config flags set here are never reset, so each later
 * check depends on the ones before it.
 */
package com.weltatra.superbhorizons.client;

import static org.junit.jupiter.api.Assertions.*;

import com.atsuishio.superbwarfare.client.particle.CustomCloudOption;
import com.atsuishio.superbwarfare.entity.vehicle.TankEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.weltatra.superbhorizons.Config;

import example.Host;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel.Particle;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GhostTrailsTest {
    @BeforeAll
    static void start() {
        Host.loadMod(false);
    }

    static String parse(String line) {
        // String.valueOf turns a null rule into the text "null", so a non-matching line is
        // compared as that string, while a match compares by the Rule's toString.
        return String.valueOf(GhostTrails.parse(line, "CannonShellEntity"));
    }

    @Test
    void parseReadsClassStyleAndMinSpeed() {
        assertEquals("Rule[style=SHELL, minSpeed=0.0]", parse("CannonShellEntity=shell"));
        // The expected result shows the parser trims spaces, accepts a package prefix before the
        // class, ignores the style's case and reads the number after the colon as minSpeed.
        assertEquals("Rule[style=LARGE, minSpeed=2.5]", parse(" a.b.CannonShellEntity = Large : 2.5 "));
        // A speed part that is not a number leaves minSpeed at 0.0 instead of rejecting the whole
        // line.
        assertEquals("Rule[style=SMALL, minSpeed=0.0]", parse("CannonShellEntity=small:fast"));
        // an unknown style matches with no style, which ends the search
        assertEquals("Rule[style=null, minSpeed=0.0]", parse("CannonShellEntity=none"));
        // The class part must equal the simple name exactly, so a shorter suffix, a different
        // case, a line with no '=' or an empty class all give no rule.
        assertEquals("null", parse("ShellEntity=shell"));
        assertEquals("null", parse("cannonShellEntity=shell"));
        assertEquals("null", parse("CannonShellEntity"));
        assertEquals("null", parse("=shell"));
    }

    @Test
    void movingShellGhostLeavesCloudsBehindIt() {
        Config.GHOST_PROJECTILES.set(true);
        Host host = new Host();
        // Yaw -90 faces the tank toward +x, so the shell travels along x and the trail lies on the
        // line z near -20.
        TankEntity tank = host.spawn(ModEntities.TANK, 300, 64, -20, -90f);
        host.joinClient(false);
        host.tick(8);
        Entity shell = tank.shoot("MainGun", null);
        // ps is read after the trail calls below, so it is expected to be the same list that
        // particles() returns and that trail clears.
        List<Particle> ps = host.clientLevel.particles();

        // past the muzzle smoke, nothing while ghostTrails is off
        trail(host, 4, List.of("CannonShellEntity=shell"));
        // The first four ticks let the muzzle smoke pass, so the zero here counts only trail
        // particles.
        assertEquals(0, trail(host, 8, List.of("CannonShellEntity=shell")));
        Config.GHOST_TRAILS.set(true);
        assertTrue(trail(host, 4, List.of("CannonShellEntity=shell")) > 0);
        // each tick lays clouds from the last trail point back along one tick of travel (8)
        double start = GhostVehicleStore.get(shell.getId()).trailX;
        assertTrue(trail(host, 1, List.of("CannonShellEntity=shell")) > 0);
        for (Particle p : ps) {
            assertInstanceOf(CustomCloudOption.class, p.options());
            // With the shell moving 8 per tick, a start of 340 allows x in (332, 340.25]: a small
            // slack ahead, and strictly less than one tick back.
            assertTrue(p.x() <= start + 0.25 && p.x() > start - 8, "behind the shell: " + p.x());
            assertEquals(-19.875, p.z(), 0.126);
        }
        // a superclass rule applies; an unknown style or a speed over 8 per tick stops the trail
        assertTrue(trail(host, 4, List.of("FastThrowableProjectile=shell")) > 0);
        // The exact-class rule with an unknown style is found first and ends the search, so the
        // superclass rule is never reached.
        assertEquals(0, trail(host, 4, List.of("CannonShellEntity=none", "FastThrowableProjectile=shell")));
        // A minSpeed of 9 is above the shell's 8 per tick, so no rule applies.
        assertEquals(0, trail(host, 4, List.of("CannonShellEntity=shell:9")));
    }

    // Trail particles spawned over the next ticks under these rules.
    static int trail(Host host, int ticks, List<String> rules) {
        // The rules are set and the list is cleared before ticking, so the count covers only these
        // ticks under these rules.
        Config.TRAIL_CLASSES.set(rules);
        host.clientLevel.particles().clear();
        host.tick(ticks);
        return host.clientLevel.particles().size();
    }
}
