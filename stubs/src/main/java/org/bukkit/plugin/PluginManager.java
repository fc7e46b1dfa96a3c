// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: only the member AntiPwnage calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager
{
    void registerEvents(Listener listener, Plugin plugin);
}
