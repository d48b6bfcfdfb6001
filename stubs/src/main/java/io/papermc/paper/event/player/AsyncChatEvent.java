// Stand-in for the Paper server API: a player chats (fired off the main thread); the renderer makes each viewer's line.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    private final Component message; private ChatRenderer renderer = (source, name, message, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(message);
    public AsyncChatEvent(Player player, Component message) { super(player); this.message = message; }
    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
