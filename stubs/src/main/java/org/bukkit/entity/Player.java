// Stand-in for the Bukkit server API: a connected player with the permissions given when joining.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final List<String> permissions;

    public Player(Server server, String name, List<String> permissions) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The same name always gives the same id, as on a server in offline mode. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        server.show("[" + name + "] " + message);
    }

    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        server.sendPluginMessage(this, channel, message);
    }
}
