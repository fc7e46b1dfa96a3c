// Stand-in for Bukkit's org.bukkit.ChatColor: only the colours AntiPwnage uses.
package org.bukkit;

public enum ChatColor
{
    GREEN('a'), DARK_RED('4'), YELLOW('e');

    private final char code;

    ChatColor(char code)
    {
        this.code = code;
    }

    @Override
    public String toString()
    {
        return "\u00A7" + code;
    }
}
