// Stand-in for Bukkit's org.bukkit.command.Command: the server hands one to onCommand.
package org.bukkit.command;

public abstract class Command
{
}
