// Stand-in for Bukkit's org.bukkit.plugin.Plugin: what a server loads.
package org.bukkit.plugin;

public interface Plugin
{
}
