/*
 * Holds the shared state of a chat bot detector, registers its listener when the plugin is
 * enabled, and offers a command to switch detection on and off. The listener reads and writes
 * these public fields directly on every chat, join and quit event, with each map keyed by player
 * name. Flipping Pwnage through the pwnage command makes the listener skip its checks until it is
 * flipped back.
 */
package com.evdanor.AntiPwnage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class AntiPwnage extends JavaPlugin
{
    /**
     * Master switch that the listener reads before chat scoring and before the join and quit
     * checks.
     */
    public boolean Pwnage = true;
    /**
     * Most recently flagged chat line; later lines within the edit-distance tolerance of it count
     * as a banned message.
     */
    public String banMessage = null;
    public String PlayerMessage = null;
    public long timebanning;
    /**
     * Server-wide previous chat line, and the count of consecutive near-identical lines from any
     * player.
     */
    public String lastMessage = null;
    public int timesRepeated = 0;
    /**
     * Autoban flag and the time it was last armed; a new autoban or score ban needs 30000 ms to
     * have passed since then.
     */
    public boolean Banning = false;
    public long BanningTime = System.currentTimeMillis();
    /**
     * Names of players seen to leave the block X or Y recorded when they joined.
     */
    public List<String> Moved = new ArrayList<String>();
    public Map<String, Long> PlayerJoined = new HashMap<String, Long>();
    public Map<String, String> LastPlayerMessage = new HashMap<String, String>();
    public Map<String, Long> PlayerLeft = new HashMap<String, Long>();
    public Map<String, Long> LastSentMessage = new HashMap<String, Long>();
    public Map<String, Integer> RepeatedMessage = new HashMap<String, Integer>();
    public Map<String, Long> WarnedUsers = new HashMap<String, Long>();
    public Map<String, Integer> PlayerX = new HashMap<String, Integer>();
    public Map<String, Integer> PlayerY = new HashMap<String, Integer>();
    /**
     * Built with this instance during field initialisation, so it shares every map above; it is
     * registered in onEnable.
     */
    private AntiPwnageListener Listener = new AntiPwnageListener(this);
    Logger logs = Logger.getLogger("Minecraft");
    
    @Override
	public void onEnable()
    {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(Listener, this);
        log("Anti-Pwnage has enabled!");
    }
    @Override
	public void onDisable()
    {
        log("Anti-Pwnage has disabled!");
    }
    
    public void log(final String Message)
    {
    	PluginDescriptionFile File = this.getDescription();
    	logs.info("[" + File.getName() + "]: " + Message);
    }
    @Override
	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) 
    {
    	// Only this exact label is handled; true is returned for any label, so Bukkit prints no
    	// usage text.
    	if(commandLabel.equalsIgnoreCase("pwnage"))
    	{
    		if(sender.hasPermission("AntiPwnage.admin"))
    		{
    			this.Pwnage = !this.Pwnage;
    			if(Pwnage)
    			{
    				sender.sendMessage("[AntiPwnage]: AntiPwnage is now: " + ChatColor.GREEN + "Enabled");
    			}
    			else
    			{
    				sender.sendMessage("[AntiPwnage]: AntiPwnage is now: " + ChatColor.DARK_RED+"Disabled");
    			}
    		}
    		else
    		{
    			sender.sendMessage("[AntiPwnage]: " + ChatColor.DARK_RED+"Sorry, you can't do that!");
    		}
    	}
		return true;
	}
}
