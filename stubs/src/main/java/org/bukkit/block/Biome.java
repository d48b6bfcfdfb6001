// Stand-in for the Paper server API: biomes (the flat world is PLAINS unless the console sets another).
package org.bukkit.block;

public enum Biome { PLAINS, SUNFLOWER_PLAINS, SNOWY_PLAINS, ICE_SPIKES, FOREST, DESERT, RIVER, FROZEN_RIVER, OCEAN, GROVE, JAGGED_PEAKS }
