// Stand-in for Bukkit's org.bukkit.entity.Player: only the members AntiPwnage calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender
{
    String getName();

    Location getLocation();

    InetSocketAddress getAddress();

    void setBanned(boolean banned);

    void kickPlayer(String message);
}
