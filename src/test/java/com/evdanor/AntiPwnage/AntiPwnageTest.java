/*
 * Checks the AntiPwnage plug-in through ConsoleServer's console lines. Every test starts from a
 * freshly loaded plug-in, plays join, chat, move, quit, perm and wait lines, and compares the
 * captured text, colour codes included, with what it expects. Instead of sleeping, tests move time
 * by rewriting the plug-in's public fields PlayerJoined, WarnedUsers and BanningTime, so they
 * depend on those fields keeping their meaning. The expected prefixes come from ConsoleServer: [to
 * name] for a message to one player, [all] for a broadcast and <name> for chat that was let
 * through.
 */
package com.evdanor.AntiPwnage;

import static org.bukkit.ChatColor.DARK_RED;
import static org.bukkit.ChatColor.GREEN;
import static org.bukkit.ChatColor.YELLOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import stubs.ConsoleServer;

/**
 * Loads the plug-in as the start command does, from plugin.yml, and plays players through the
 * stand-in server's console lines.
 */
public class AntiPwnageTest
{
    private static final String WARNING = "[AntiPwnage]: " + DARK_RED + "Our system has detected unusual bot activities coming from you.";
    private static final String ALERT = "[all] " + DARK_RED + " Please do not say anything similar to what the user said!";
    private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
    private ConsoleServer server;
    private AntiPwnage plugin;

    @Before
    public void load() throws Exception
    {
        // Autoflush makes each printed line reach the buffer at once, and UTF-8 matches the
        // decoding in run; the colour codes begin with the non-ASCII section sign, so a mismatch
        // would garble every expected string.
        server = new ConsoleServer(new PrintStream(shown, true, "UTF-8"));
        // The test class loader supplies plugin.yml and the class it names as main, which must be
        // AntiPwnage for the cast to hold.
        plugin = (AntiPwnage) server.load(getClass().getClassLoader());
    }

    /** Runs console lines; returns what they showed. */
    private String run(String... lines)
    {
        // Drops everything printed before, load's output and earlier batches included, so the
        // result holds only these lines.
        shown.reset();
        for (String line : lines)
        {
            server.command(line);
        }
        return new String(shown.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String lines(String... lines)
    {
        // Builds the expected output of several printed lines, each ending in a newline.
        return String.join("\n", lines) + "\n";
    }

    private void joinedAgo(String name, long milliseconds)
    {
        // Back-dates the player's join time in the plug-in's PlayerJoined map, so a later line
        // acts as if that many milliseconds had passed; it is used right after the player's join
        // line.
        plugin.PlayerJoined.put(name, System.currentTimeMillis() - milliseconds);
    }

    /** Ann, warned, moves away and speaks; Bot, just joined, repeats her. Returns what Bot's line showed. */
    private String setOffAutoban()
    {
        // Ann chats straight after joining, so she is warned, then leaves the (0, 64, 0) spot
        // every ConsolePlayer starts at.
        run("join Ann 127.0.0.1", "chat Ann buy cheap gold now", "move Ann 5 64 0");
        // Five seconds back, her next line no longer counts as chatting at once.
        joinedAgo("Ann", 5000);
        run("chat Ann hello there everyone", "join Bot 127.0.0.9");
        // Bot has not moved and repeats Ann's sentence right after joining.
        return run("chat Bot hello there everyone");
    }

    @Test
    public void pwnageSwitchesDetectionOffAndOnForAdminsOnly()
    {
        // The console sender holds every permission, so it may switch detection; Bot, holding
        // none, is refused below.
        assertEquals(lines("[AntiPwnage]: AntiPwnage is now: " + DARK_RED + "Disabled"), run("pwnage"));
        // While off, neither chatting at once nor leaving within 300 ms counts.
        assertEquals(lines("<Bot> buy cheap gold now", "[to Bot] [AntiPwnage]: " + DARK_RED + "Sorry, you can't do that!"),
            run("join Bot 127.0.0.9", "chat Bot buy cheap gold now", "chat Bot /pwnage", "quit Bot"));
        assertEquals(lines("[AntiPwnage]: AntiPwnage is now: " + GREEN + "Enabled"), run("pwnage"));
    }

    @Test
    public void chattingAtOnceWithoutMovingWarns()
    {
        assertEquals(lines("[to Bot] " + WARNING, "[to Bot] " + DARK_RED + "Please be careful with what you say. DON'T repeat what you just said either, unless you want to be banned", "<Bot> buy cheap gold now"),
            run("join Bot 127.0.0.9", "chat Bot buy cheap gold now"));
        // Two seconds after joining is already late enough: Amy's line is shown without a warning.
        run("join Amy 127.0.0.8");
        joinedAgo("Amy", 2000);
        assertEquals(lines("<Amy> hello all"), run("chat Amy hello all"));
    }

    @Test
    public void repeatingTheWarnedMessageWithoutMovingBans()
    {
        // The first line, said at once, warns Bot; five seconds later he says it again without
        // having moved.
        run("join Bot 127.0.0.9", "chat Bot buy cheap gold now");
        joinedAgo("Bot", 5000);
        assertEquals(lines("banned player Bot", "banned IP 127.0.0.9", "Bot was kicked: Said a banned message without moving. Most likely a bot"),
            run("chat Bot buy cheap gold now"));
    }

    @Test
    public void repeatingAnotherWithoutMovingSetsOffTheAutoban()
    {
        // The alert is broadcast before Bot's line is shown, so the repeat itself is let through.
        assertEquals(lines("[all] " + YELLOW + "Bot" + DARK_RED + " has set off the autoban!", ALERT, "<Bot> hello there everyone"), setOffAutoban());
    }

    @Test
    public void aPlayerWhoMovedIsWarnedInsteadOfSettingOffTheAutoban()
    {
        for (String name : new String[] { "Ann", "Bob", "Cid" })
        {
            run("join " + name + " 127.0.0.1", "move " + name + " 5 64 0");
            joinedAgo(name, 5000);
        }
        // Ann's second line scores -1 (moved) + 3 (fourth in a row) + 1 (her own repeat) = 3.
        String shown = run("chat Ann free gold", "chat Bob free gold", "chat Cid free gold", "wait 101", "chat Ann free gold");
        // The 101 ms wait puts Ann's second line just over 100 ms after Cid's, so the +2 for a
        // line within 100 ms is left out of her score of 3.
        assertTrue(shown.endsWith(lines("[to Ann] " + WARNING, "[to Ann] " + DARK_RED + "Please be careful with what you say. DON'T repeat what you just said either, unless you want to be banned.", "<Ann> free gold")));
        assertFalse(shown.contains("[all]"));
    }

    @Test
    public void anAutobanHoldsForThirtySecondsFromWhenItWasSetOff()
    {
        // As if the plug-in had been loaded a minute ago; Cid repeats Ann within 30 s of Bot's alert.
        plugin.BanningTime -= 60000;
        setOffAutoban();
        // Ann's new sentence is the one Cid and Dee repeat below.
        run("chat Ann free gold for all");
        // Within 30 s of Bot's alert, Cid's repeat brings no new alert and is shown as plain chat.
        assertEquals(lines("<Cid> free gold for all"), run("join Cid 127.0.0.3", "chat Cid free gold for all"));
        // Another 30 s back puts Bot's alert 30 s in the past, and Dee's same repeat sets off the
        // autoban again.
        plugin.BanningTime -= 30000;
        assertTrue(run("join Dee 127.0.0.4", "chat Dee free gold for all").contains(YELLOW + "Dee" + DARK_RED + " has set off the autoban!"));
    }

    @Test
    public void aScoreOfSixBansOutright()
    {
        // Said right after joining, this line warns Bot and becomes the message he must not
        // repeat.
        run("join Bot 127.0.0.9", "chat Bot buy cheap gold");
        // Two edits off: no longer the banned message, still a repeat. 1 + 1 + 1 + 1 + 2 within 100 ms.
        String shown = run("chat Bot buy cheap goal");
        // The ban lines come first and no <Bot> line follows, so the chat line is cancelled.
        assertTrue(shown.startsWith(lines("banned player Bot", "banned IP 127.0.0.9", "Bot was kicked: Too much suspicion")));
        assertFalse(shown.contains("<Bot>"));
    }

    @Test
    public void aWarnedPlayerRepeatingTheBannedMessageDuringAnAutobanIsBanned()
    {
        setOffAutoban();
        // A warning 30 s old is dropped: Ann is only warned anew.
        plugin.WarnedUsers.put("Ann", System.currentTimeMillis() - 30000);
        String shown = run("chat Ann hello there everyone");
        assertTrue(shown.contains("[to Ann] " + WARNING));
        assertFalse(shown.contains("kicked"));
        // Repeating the message once more, with the new warning in place, bans Ann's name and
        // address.
        assertEquals(lines("banned player Ann", "banned IP 127.0.0.1", "Ann was kicked: Said a banned message, after being warned."),
            run("chat Ann hello there everyone"));
        // Holders of AntiPwnage.spam or AntiPwnage.admin are never scored.
        assertEquals(lines("<Cat> hello there everyone", "<Dan> hello there everyone"),
            run("perm Cat AntiPwnage.spam", "perm Dan AntiPwnage.admin", "join Cat 127.0.0.3", "chat Cat hello there everyone", "join Dan 127.0.0.4", "chat Dan hello there everyone"));
    }

    @Test
    public void rejoiningSoonAfterAQuickLeaveBans()
    {
        // Amy alone holds AntiPwnage.login; Eve joins over IPv6.
        run("perm Amy AntiPwnage.login", "join Bot 127.0.0.9", "join Amy 127.0.0.8", "join Cid 127.0.0.7", "join Eve ::1");
        joinedAgo("Bot", 1000);
        joinedAgo("Eve", 1000);
        joinedAgo("Amy", 1000);
        joinedAgo("Cid", 4000);
        // Each player stayed at least a second, well beyond 300 ms, so the leaves themselves ban
        // no one.
        assertEquals("", run("quit Bot", "quit Amy", "quit Cid", "quit Eve"));
        assertEquals(lines("banned player Bot", "banned IP 127.0.0.9", "Bot was kicked: Relogged too fast!"), run("join Bot 127.0.0.9"));
        // InetAddress gives ::1 back in its full form, and that is the text banned.
        assertEquals(lines("banned player Eve", "banned IP 0:0:0:0:0:0:0:1", "Eve was kicked: Relogged too fast!"), run("join Eve ::1"));
        // With AntiPwnage.login, or after a leave more than 3 s after joining, nothing happens.
        assertEquals("", run("join Amy 127.0.0.8", "join Cid 127.0.0.7"));
    }

    @Test
    public void disconnectingWithin300msBansNameAndIP()
    {
        // Here the address is banned before the name, the reverse of the order in the chat bans.
        assertEquals(lines("banned IP 127.0.0.9", "banned player Bot"), run("join Bot 127.0.0.9", "quit Bot"));
        // An IPv6 player's whole address is banned, so the address stays shut.
        assertEquals(lines("banned IP 0:0:0:0:0:0:0:1", "banned player Eve", "Ivy was refused: banned"), run("join Eve ::1", "quit Eve", "join Ivy ::1"));
    }

    @Test
    public void differenceIsTheEditDistance()
    {
        AntiPwnageListener listener = new AntiPwnageListener(plugin);
        // Edit distance: kitten to sitting takes k to s, e to i and one added g, 3 in all; against
        // an empty string it is the other string's length, 5 and 4.
        assertEquals(3, listener.Difference("kitten", "sitting"));
        assertEquals(5, listener.Difference("", "hello"));
        assertEquals(4, listener.Difference("spam", ""));
    }
}
