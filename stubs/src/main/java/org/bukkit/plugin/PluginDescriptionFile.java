// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says of a plug-in.
package org.bukkit.plugin;

public final class PluginDescriptionFile
{
    private final String name;

    public PluginDescriptionFile(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
