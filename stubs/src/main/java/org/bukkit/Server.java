// Stand-in for Bukkit's org.bukkit.Server: only the members AntiPwnage calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public interface Server
{
    PluginManager getPluginManager();

    int broadcastMessage(String message);

    void banIP(String address);
}
