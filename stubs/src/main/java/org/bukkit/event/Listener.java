// Stand-in for the Paper server API: a class whose @EventHandler methods the plug-in manager calls.
package org.bukkit.event;

public interface Listener {}
