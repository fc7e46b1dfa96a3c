// Stand-in for a Minecraft server running Bukkit: a plain console server that loads one plug-in from
// its plugin.yml and plays the players' part, one console line at a time (see the README).
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager
{
    private final PrintStream out;
    private final Map<String, ConsolePlayer> players = new HashMap<String, ConsolePlayer>();
    private final Map<String, Set<String>> permissions = new HashMap<String, Set<String>>();
    private final Set<String> bannedNames = new HashSet<String>();
    private final Set<String> bannedIPs = new HashSet<String>();
    private final Map<EventPriority, Map<Method, Listener>> handlers = new EnumMap<EventPriority, Map<Method, Listener>>(EventPriority.class);
    private final CommandSender console = new CommandSender()
    {
        public void sendMessage(String message)
        {
            out.println(message);
        }

        public boolean hasPermission(String name)
        {
            return true;
        }
    };
    private JavaPlugin plugin;
    private Map<String, Object> commands;
    private int nextPort = 50000;

    public ConsoleServer(PrintStream out)
    {
        this.out = out;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: java -jar bukkit-stand-in-1.0-server.jar PLUGIN.jar < console lines");
            System.exit(2);
        }
        ConsoleServer server = new ConsoleServer(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, ConsoleServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && server.command(line))
        {
        }
        server.plugin.onDisable();
    }

    /** Reads plugin.yml through the loader, creates the class that it names as main and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception
    {
        InputStream in = loader.getResourceAsStream("plugin.yml");
        if (in == null)
        {
            throw new FileNotFoundException("plugin.yml");
        }
        Map<String, Object> description = new Yaml().load(in);
        in.close();
        commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginDescriptionFile((String) description.get("name")));
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; returns false at stop. */
    public boolean command(String line)
    {
        String[] words = line.trim().split("\\s+");
        try
        {
            switch (words[0])
            {
                case "join":
                    join(words[1], words[2]);
                    break;
                case "move":
                    online(words[1]).location = new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                    break;
                case "chat":
                    chat(online(words[1]), line.trim().split("\\s+", 3)[2]);
                    break;
                case "quit":
                    quit(online(words[1]));
                    break;
                case "perm":
                    if (!permissions.containsKey(words[1]))
                    {
                        permissions.put(words[1], new HashSet<String>());
                    }
                    permissions.get(words[1]).add(words[2].toLowerCase());
                    break;
                case "wait":
                    Thread.sleep(Long.parseLong(words[1]));
                    break;
                case "stop":
                    return false;
                case "":
                    break;
                default:
                    dispatch(console, line);
            }
        }
        catch (Exception e)
        {
            out.println("Cannot run \"" + line + "\": " + e);
        }
        return true;
    }

    private ConsolePlayer online(String name)
    {
        if (!players.containsKey(name))
        {
            throw new IllegalArgumentException(name + " is not online");
        }
        return players.get(name);
    }

    private void join(String name, String ip) throws UnknownHostException
    {
        InetAddress address = InetAddress.getByName(ip);
        if (bannedNames.contains(name) || bannedIPs.contains(address.getHostAddress()))
        {
            out.println(name + " was refused: banned");
            return;
        }
        ConsolePlayer player = new ConsolePlayer(name, new InetSocketAddress(address, nextPort++));
        players.put(name, player);
        fire(new PlayerJoinEvent(player));
    }

    private void chat(ConsolePlayer player, String text)
    {
        if (text.startsWith("/"))
        {
            dispatch(player, text.substring(1));
        }
        else if (!fire(new PlayerChatEvent(player, text)).isCancelled())
        {
            out.println("<" + player.getName() + "> " + text);
        }
    }

    private void quit(ConsolePlayer player)
    {
        fire(new PlayerQuitEvent(player));
        players.remove(player.getName());
    }

    private void dispatch(CommandSender sender, String line)
    {
        String[] words = line.trim().split("\\s+");
        if (commands != null && commands.containsKey(words[0].toLowerCase()))
        {
            // The result of onCommand is dropped, and no alias or command permission from
            // plugin.yml is checked; Bukkit sends the command's usage text when onCommand returns
            // false and honours both.
            plugin.onCommand(sender, new Command() {}, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        else
        {
            sender.sendMessage("Unknown command");
        }
    }

    private <E extends PlayerEvent> E fire(E event)
    {
        for (Map<Method, Listener> level : handlers.values())
        {
            for (Map.Entry<Method, Listener> handler : level.entrySet())
            {
                if (handler.getKey().getParameterTypes()[0].isInstance(event))
                {
                    try
                    {
                        handler.getKey().invoke(handler.getValue(), event);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        out.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.getKey());
                        (e.getCause() == null ? e : e.getCause()).printStackTrace(out);
                    }
                }
            }
        }
        return event;
    }

    public PluginManager getPluginManager()
    {
        return this;
    }

    public void registerEvents(Listener listener, Plugin owner)
    {
        for (Method method : listener.getClass().getMethods())
        {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterTypes().length == 1)
            {
                if (!handlers.containsKey(handler.priority()))
                {
                    handlers.put(handler.priority(), new LinkedHashMap<Method, Listener>());
                }
                handlers.get(handler.priority()).put(method, listener);
            }
        }
    }

    public int broadcastMessage(String message)
    {
        out.println("[all] " + message);
        return players.size();
    }

    public void banIP(String address)
    {
        bannedIPs.add(address);
        out.println("banned IP " + address);
    }

    private class ConsolePlayer implements Player
    {
        private final String name;
        private final InetSocketAddress address;
        private Location location = new Location(0, 64, 0);

        ConsolePlayer(String name, InetSocketAddress address)
        {
            this.name = name;
            this.address = address;
        }

        public String getName()
        {
            return name;
        }

        public Location getLocation()
        {
            return location;
        }

        public InetSocketAddress getAddress()
        {
            return address;
        }

        public void sendMessage(String message)
        {
            out.println("[to " + name + "] " + message);
        }

        public boolean hasPermission(String permission)
        {
            // Only permissions granted by a perm line count here; Bukkit also grants the defaults
            // a plugin.yml declares and gives operators the rest.
            return permissions.containsKey(name) && permissions.get(name).contains(permission.toLowerCase());
        }

        public void setBanned(boolean banned)
        {
            if (banned)
            {
                bannedNames.add(name);
                out.println("banned player " + name);
            }
            else
            {
                bannedNames.remove(name);
            }
        }

        public void kickPlayer(String message)
        {
            out.println(name + " was kicked: " + message);
            // Only a PlayerQuitEvent follows; Bukkit fires a PlayerKickEvent before the player
            // leaves.
            quit(this);
        }
    }
}
