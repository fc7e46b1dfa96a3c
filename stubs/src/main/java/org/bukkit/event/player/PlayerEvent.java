// Stand-in for Bukkit's org.bukkit.event.player.PlayerEvent: an event about one player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent
{
    private final Player player;

    public PlayerEvent(Player who)
    {
        player = who;
    }

    public final Player getPlayer()
    {
        return player;
    }
}
