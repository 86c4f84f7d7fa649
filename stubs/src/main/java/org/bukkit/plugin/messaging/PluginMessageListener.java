// Stand-in for the Bukkit server API: receives a client's messages on a registered channel.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {

    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
