/*
 * Scores each chat line for bot-like signs and, by score, warns the player, arms a server-wide
 * autoban, or bans name and IP; it also bans players who quit or rejoin too quickly. Join stores
 * each player's block X and Y and join time in the plugin's maps, chat reads them along with
 * per-player and server-wide message history, and quit clears part of that state. The chat checks
 * expect join to have stored the player's position and time. Message similarity is the Levenshtein
 * distance from Difference, compared with a tolerance of one plus a tenth of the new line's
 * length.
 */
package com.evdanor.AntiPwnage;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AntiPwnageListener implements Listener
{
    private AntiPwnage plugin;
    
    public AntiPwnageListener(AntiPwnage instance)
    {
        plugin = instance;
    }
    @EventHandler(priority = EventPriority.HIGH)
    public void PlayerChat(PlayerChatEvent event)
    {
        // Cancelled lines and a disabled plugin are ignored; at HIGH priority this runs after
        // lower-priority handlers that may already have cancelled the line.
        if(!event.isCancelled() && plugin.Pwnage)
        {
            // Players holding either the spam or the admin permission skip all scoring.
            if(!(event.getPlayer().hasPermission("AntiPwnage.spam")) && !(event.getPlayer().hasPermission("AntiPwnage.admin")))
            {
                // Each sign below adds to or subtracts from this score, which picks the action at
                // the end.
                int Suspicion = 0;
                if(plugin.banMessage != null)
                {
                    // Tolerance uses integer division: a 25-character line allows 1 + 2 = 3, and
                    // here the test is strict, so distances 0 to 2 match the banned message.
                    if(this.Difference(event.getMessage(), plugin.banMessage) < 1 + event.getMessage().length() / 10)
                    {
                    	// A player who is not marked as moved and still sits on the block X and Y
                    	// recorded at join is banned at once for repeating the banned message.
                    	if(!plugin.Moved.contains(event.getPlayer().getName()) && plugin.PlayerX.get(event.getPlayer().getName()) == (int)event.getPlayer().getLocation().getX() && plugin.PlayerY.get(event.getPlayer().getName()) == (int)event.getPlayer().getLocation().getY())
                        {
                        	banPlayer(event.getPlayer(), "Said a banned message without moving. Most likely a bot");
                        	plugin.log(event.getPlayer().getName() + " said a banned message without moving. Most likely a bot");
                        	event.setCancelled(true);
                        	return;
                        }
                    	// A warning lasts 30000 ms; once expired it is dropped and the line is
                    	// scored normally, otherwise the player is banned if autoban is armed, or
                    	// else gains one point.
                    	if(plugin.WarnedUsers.containsKey(event.getPlayer().getName()))
                        {
                            if(System.currentTimeMillis() - plugin.WarnedUsers.get(event.getPlayer().getName()) >= 30000)
                            {
                               plugin.WarnedUsers.remove(event.getPlayer().getName());
                            }
                            else
                            {
                                if(plugin.Banning)
                                {
                                    banPlayer(event.getPlayer(), "Said a banned message, after being warned.");
                                    plugin.log(event.getPlayer().getName() + " Said a banned message even after being warned.");
                                    event.setCancelled(true);
                                    return;
                                }
                                else
                                {
                                    ++Suspicion;
                                }
                            }
                        }
                    }
                }
                // Chatting within 1500 ms of joining adds a point.
                if(System.currentTimeMillis() - plugin.PlayerJoined.get(event.getPlayer().getName()) <= 1500)
                {
                    ++Suspicion;
                }
                // Position is compared only until the player is first seen to move; after that
                // every line takes a point off. Example: with no banned message or repeats, a
                // player who joined 1000 ms ago and has not moved scores 1 + 1 = 2 and is warned.
                if(!plugin.Moved.contains(event.getPlayer().getName()))
                {
                	if(plugin.PlayerX.get(event.getPlayer().getName()) == (int)event.getPlayer().getLocation().getX() && plugin.PlayerY.get(event.getPlayer().getName()) == (int)event.getPlayer().getLocation().getY())
                	{
                		++Suspicion;
                	}
                	else
                	{
                		plugin.Moved.add(event.getPlayer().getName());
                		--Suspicion;
                	}
                }
                else
                {
                	--Suspicion;
                }
                // Compared with the previous line from anyone before lastMessage is overwritten
                // below; the run count itself is added, so the second, third and fourth
                // near-identical lines in a row add 1, 2 and 3.
                if(plugin.lastMessage != null)
                {
                    if(this.Difference(plugin.lastMessage, event.getMessage()) <= 1 + event.getMessage().length() / 10)
                    {
                        ++plugin.timesRepeated;
                        Suspicion += plugin.timesRepeated;
                    }
                    else
                    {
                        plugin.timesRepeated = 0;
                    }
                }
                // Only players who have chatted before reach this block, so a player's first line
                // never gets the repeat or 100 ms penalties.
                if(plugin.LastPlayerMessage.containsKey(event.getPlayer().getName()))
                {
                    if(this.Difference(plugin.LastPlayerMessage.get(event.getPlayer().getName()), event.getMessage()) <= 1 + event.getMessage().length() / 10)
                    {
                        if(plugin.RepeatedMessage.containsKey(event.getPlayer().getName()))
                        {
                            // Per-player run of near-repeats whose new length is added: a player's
                            // second similar line adds 1 and the third adds 2.
                            int x = plugin.RepeatedMessage.get(event.getPlayer().getName()) + 1;
                            Suspicion += x;
                            plugin.RepeatedMessage.remove(event.getPlayer().getName());
                            plugin.RepeatedMessage.put(event.getPlayer().getName(), x);
                        }
                        else
                        {
                            Suspicion += 1;
                            plugin.RepeatedMessage.put(event.getPlayer().getName(), 1);
                        }
                    }
                    else
                    {
                        // A dissimilar line ends the player's run.
                        if(plugin.RepeatedMessage.containsKey(event.getPlayer().getName()))
                        {
                            plugin.RepeatedMessage.remove(event.getPlayer().getName());
                        }
                    }
                    plugin.LastPlayerMessage.remove(event.getPlayer().getName());
                    // Two lines from the same player within 100 ms add two points.
                    if(plugin.LastSentMessage.containsKey(event.getPlayer().getName()) && System.currentTimeMillis() - plugin.LastSentMessage.get(event.getPlayer().getName()) <= 100)
                    {
                        Suspicion += 2;
                    }
                }
                // History is saved after scoring so that the next line is compared with this one.
                plugin.LastPlayerMessage.put(event.getPlayer().getName(), event.getMessage());
                plugin.LastSentMessage.put(event.getPlayer().getName(), System.currentTimeMillis());
                plugin.lastMessage = event.getMessage();
                // A score of exactly 2 makes this line the banned message and restarts the
                // player's 30000 ms warning.
                if(Suspicion == 2)
                {
                    plugin.banMessage = event.getMessage();
                    if(plugin.WarnedUsers.containsKey(event.getPlayer().getName()))
                    {
                        plugin.WarnedUsers.remove(event.getPlayer().getName());
                    }
                    plugin.WarnedUsers.put(event.getPlayer().getName(), System.currentTimeMillis());
                    event.getPlayer().sendMessage("[AntiPwnage]: " + ChatColor.DARK_RED+ "Our system has detected unusual bot activities coming from you.");
                    event.getPlayer().sendMessage(ChatColor.DARK_RED + "Please be careful with what you say. DON'T repeat what you just said either, unless you want to be banned");
                }
                else
                {
                    // For scores 3 to 5, a moved player who is not already warned only gets a
                    // warning and the line goes through; anyone else arms the autoban.
                    if(Suspicion >= 3 && Suspicion < 6)
                    {
                        if(plugin.Moved.contains(event.getPlayer().getName()) && !plugin.WarnedUsers.containsKey(event.getPlayer().getName()))
                        {
                            plugin.WarnedUsers.put(event.getPlayer().getName(), System.currentTimeMillis());
                            event.getPlayer().sendMessage("[AntiPwnage]: " + ChatColor.DARK_RED+ "Our system has detected unusual bot activities coming from you.");
                            event.getPlayer().sendMessage(ChatColor.DARK_RED + "Please be careful with what you say. DON'T repeat what you just said either, unless you want to be banned.");
                            return;
                        }
                        // Autoban is armed again only after 30000 ms; arming makes this line the
                        // banned message and announces it to all players, without cancelling the
                        // line.
                        if(!plugin.Banning || (plugin.Banning && System.currentTimeMillis() - plugin.BanningTime >= 30000))
                        {
                            plugin.banMessage = event.getMessage();
                            plugin.getServer().broadcastMessage(ChatColor.YELLOW + event.getPlayer().getName() + ChatColor.DARK_RED + " has set off the autoban!");
                            plugin.getServer().broadcastMessage(ChatColor.DARK_RED + " Please do not say anything similar to what the user said!");
                            plugin.Banning = true;
                            plugin.BanningTime = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        // At 6 or more, the player is banned and the line cancelled only when
                        // autoban was not armed within the last 30000 ms; otherwise nothing
                        // further happens.
                        if(Suspicion >= 6)
                        {
                            if(!plugin.Banning || (plugin.Banning && System.currentTimeMillis() - plugin.BanningTime >= 30000))
                            {
                                plugin.banMessage = event.getMessage();
                                plugin.Banning = true;
                                plugin.BanningTime = System.currentTimeMillis();
                                banPlayer(event.getPlayer(), "Too much suspicion");
                                plugin.log(event.getPlayer().getName() + " had too much suspicion");
                                event.setCancelled(true);
                                return;
                            }
                        }
                        
                    }
                }
            
            }
        }
    }
    
    /**
     * Sets the name ban, bans the IP taken from the player's socket address, then kicks the player
     * with the reason as the shown message.
     */
    void banPlayer(Player player, String reason)
    {
        player.setBanned(true);
        plugin.getServer().banIP(player.getAddress().getAddress().getHostAddress()); 
        player.kickPlayer(reason);
    }
    
    @EventHandler
    public void PlayerJoin(PlayerJoinEvent event)
    {
        if(plugin.Pwnage)
        {
            // PlayerLeft only holds quits from sessions that lasted 300 to 3000 ms, so this bans a
            // player who returns within 3000 ms of such a quit unless they hold the login
            // permission.
            if(plugin.PlayerLeft.containsKey(event.getPlayer().getName()))
            {
                if((System.currentTimeMillis() - plugin.PlayerLeft.get(event.getPlayer().getName())) <= 3000)
                {
                    if (!event.getPlayer().hasPermission("AntiPwnage.login"))
                    {
                       banPlayer(event.getPlayer(), "Relogged too fast!");
                       plugin.log("Banned " + event.getPlayer().getName() + " for relogging too fast. Possible hacks. IP: " + event.getPlayer().getAddress().toString().substring(1));
                       // Only a ban clears the entry; a permitted player keeps it and is logged
                       // again on each rejoin within 3000 ms of that quit.
                       plugin.PlayerLeft.remove(event.getPlayer().getName());
                    }
                    else
                    {
                    	plugin.log(event.getPlayer().getName() + " is suspicious for logging in too fast! Not banned due to permissions.");
                    }
                }
            }
        }
        // Position and join time are stored even while detection is off, so the chat checks have
        // data once it is switched back on.
        plugin.PlayerX.put(event.getPlayer().getName(), (int)event.getPlayer().getLocation().getX());
        plugin.PlayerY.put(event.getPlayer().getName(), (int)event.getPlayer().getLocation().getY());
        plugin.PlayerJoined.put(event.getPlayer().getName(), System.currentTimeMillis());
    }
    
    @EventHandler
    public void PlayerLeft(PlayerQuitEvent event)
    {
        if(plugin.Pwnage)
        {
            // Any exception, such as one from a missing join time, is swallowed so that the final
            // cleanup still runs.
            try
            {
                if(plugin.Moved.contains(event.getPlayer().getName()))
                {
                    plugin.Moved.remove(event.getPlayer().getName());
                }
                if(plugin.WarnedUsers.containsKey(event.getPlayer().getName()))
                {
                    plugin.WarnedUsers.remove(event.getPlayer().getName());
                }
                // A session of at most 300 ms bans both IP and name; one of at most 3000 ms
                // records the quit time for the fast-relog check in join and drops the stored
                // position.
                if(System.currentTimeMillis() - plugin.PlayerJoined.get(event.getPlayer().getName()) <= 300)
                {
                    plugin.getServer().banIP(event.getPlayer().getAddress().getAddress().getHostAddress());
                    event.getPlayer().setBanned(true);
                    plugin.log(event.getPlayer().getName() + " Disconnected in under 300 milliseconds; he's now banned.");
                }
                else if(System.currentTimeMillis() - plugin.PlayerJoined.get(event.getPlayer().getName()) <= 3000)
                {
                    plugin.PlayerLeft.put(event.getPlayer().getName(), System.currentTimeMillis());
                    plugin.PlayerJoined.remove(event.getPlayer().getName());
                    plugin.PlayerX.remove(event.getPlayer().getName());
                    plugin.PlayerY.remove(event.getPlayer().getName());
                }
                if(plugin.LastSentMessage.containsKey(event.getPlayer().getName()))
                {
                    plugin.LastSentMessage.remove(event.getPlayer().getName());
                    plugin.LastPlayerMessage.remove(event.getPlayer().getName());
                    
                }
            }
            catch(Exception ex)
            {
                
            }
        }
        // Join time is removed in every case, so a later quit with no new join finds none.
        plugin.PlayerJoined.remove(event.getPlayer().getName());
    }
    /**
     * Returns the smallest of three values; Difference uses it to pick the cheapest of its three
     * edit options.
     */
    private int Minimum(int a, int b, int c)
    {
        int mi;
        mi = a;
        if (b < mi) {
          mi = b;
        }
        if (c < mi) {
          mi = c;
        }
        return mi;

    }
    // Levenshtein edit distance between s and t
    public int Difference(String s, String t) 
    {
        int d[][]; // matrix
        int n; // length of s
        int m; // length of t
        int i; // iterates through s
        int j; // iterates through t
        char s_i; // ith character of s
        char t_j; // jth character of t
        int cost; // cost

        // An empty string is exactly as many edits away as the other string's length, e.g.
        // Difference("", "hi") is 2.
        n = s.length();
        m = t.length();
        if (n == 0) {
          return m;
        }
        if (m == 0) {
          return n;
        }
        // Uses an (n+1) by (m+1) table, so time and memory grow with the product of the two
        // lengths.
        d = new int[n+1][m+1];

        // The first column and first row hold the cost of deleting or inserting every character up
        // to that point.
        for (i = 0; i <= n; i++) {
          d[i][0] = i;
        }

        for (j = 0; j <= m; j++) {
          d[0][j] = j;
        }

        for (i = 1; i <= n; i++) {

          s_i = s.charAt (i - 1);

          for (j = 1; j <= m; j++) {

            t_j = t.charAt (j - 1);

            if (s_i == t_j) {
              cost = 0;
            }
            else {
              cost = 1;
            }

            // Cell (i, j) is the distance between the first i characters of s and the first j of
            // t, reached by a deletion, an insertion, or a match or substitution of the last
            // characters. Example: "cat" and "cut" differ only in the middle letter, so d[3][3] is
            // 1.
            d[i][j] = Minimum (d[i-1][j]+1, d[i][j-1]+1, d[i-1][j-1] + cost);

          }

        }

        return d[n][m];

      }
}
