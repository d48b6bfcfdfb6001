// Stand-in for the Paper server API: a position (with yaw) in a world.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * Has no pitch and no equals here, unlike Bukkit's Location, whose equals compares world,
 * coordinates, yaw and pitch.
 */
public class Location implements Cloneable {
    private final World world; private double x, y, z; private float yaw;
    public Location(World world, double x, double y, double z) { this.world = world; this.x = x; this.y = y; this.z = z; }
    public World getWorld() { return world; }
    public double getX() { return x; } public double getY() { return y; } public double getZ() { return z; }
    public void setX(double x) { this.x = x; } public void setY(double y) { this.y = y; } public void setZ(double z) { this.z = z; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public int getBlockX() { return (int) Math.floor(x); } public int getBlockY() { return (int) Math.floor(y); } public int getBlockZ() { return (int) Math.floor(z); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    @Override public Location clone() { Location l = new Location(world, x, y, z); l.yaw = yaw; return l; }
}
