// Stand-in for the Bukkit server API: static access to the one running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /**
     * This replaces any earlier server, whereas Bukkit throws when the server is set twice.
     */
    static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static Server getPluginManager() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static CommandSender getConsoleSender() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static void dispatchCommand(CommandSender sender, String commandLine) {
        server.dispatchCommand(sender, commandLine);
    }
}
