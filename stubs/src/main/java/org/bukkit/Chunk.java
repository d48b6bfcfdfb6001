// Stand-in for the Paper server API: a chunk of a world (the flat world's chunks always exist).
package org.bukkit;

public class Chunk {}
