// Stand-in for Bukkit's org.bukkit.event.player.PlayerChatEvent: a player says something.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChatEvent extends PlayerEvent
{
    /**
     * Fixed here; Bukkit's event lets handlers replace it through setMessage.
     */
    private final String message;
    private boolean cancel = false;

    public PlayerChatEvent(Player player, String message)
    {
        super(player);
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isCancelled()
    {
        return cancel;
    }

    public void setCancelled(boolean cancel)
    {
        this.cancel = cancel;
    }
}
