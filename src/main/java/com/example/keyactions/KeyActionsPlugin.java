package com.example.keyactions;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Главный класс плагина KeyActions.
 *
 * Что делает:
 *  - при заходе игрока в мир отправляет ему JSON со списком действий и
 *    соответствующими им клавишами по умолчанию (канал keyactions:sync),
 *  - слушает триггеры от клиентского мода (канал keyactions:trigger),
 *    проверяет права и кулдаун, и выполняет соответствующую команду.
 *
 * Сам плагин НЕ привязывает биндинги к серверу — он только сообщает
 * клиентскому моду, какие действия есть, и выполняет команды когда приходит
 * триггер.
 */
public class KeyActionsPlugin extends JavaPlugin implements Listener, CommandExecutor {

    private ActionManager actionManager;
    private NetworkListener networkListener;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so edits on disk are kept.
        saveDefaultConfig();

        actionManager = new ActionManager(getLogger());
        actionManager.load(getConfig());

        // Created before channel registration, which needs it as the handler for incoming
        // triggers.
        networkListener = new NetworkListener(this);

        // Канал, по которому мы шлём клиенту список действий
        getServer().getMessenger().registerOutgoingPluginChannel(this, NetworkListener.CHANNEL_SYNC);
        // Канал, по которому клиент присылает нам информацию о нажатии
        getServer().getMessenger().registerIncomingPluginChannel(this, NetworkListener.CHANNEL_TRIGGER, networkListener);

        Bukkit.getPluginManager().registerEvents(this, this);
        PluginCommand cmd = getCommand("keyactions");
        // getCommand returns null when keyactions is not declared in plugin.yml; the plugin then
        // runs without the command.
        if (cmd != null) cmd.setExecutor(this);

        getLogger().info("KeyActions включен. Действий загружено: " + actionManager.getActions().size());
    }

    @Override
    public void onDisable() {
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        // Removes every incoming channel this plugin registered, here keyactions:trigger.
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
    }

    // ============================================================
    // События: при входе игрока — отправить ему список действий
    // ============================================================

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        int delay = actionManager.getSyncDelayTicks();
        // The send waits sync-delay-ticks, at least one tick, so 0 or a negative value becomes 1.
        // At 20 ticks per second the default 20 is about one second.
        Bukkit.getScheduler().runTaskLater(this, () -> sendSync(player), Math.max(1, delay));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's cooldown timestamps so the map does not keep players who have left;
        // after a rejoin no cooldown is active.
        networkListener.clearPlayer(event.getPlayer().getUniqueId().toString());
    }

    private void sendSync(Player player) {
        // The player may leave during the scheduled delay; nothing is sent to an offline player.
        if (!player.isOnline()) return;
        byte[] payload = actionManager.buildSyncPayload();
        player.sendPluginMessage(this, NetworkListener.CHANNEL_SYNC, payload);
    }

    // ============================================================
    // /keyactions reload | list
    // ============================================================

    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                             @NotNull Command command,
                             @NotNull String label,
                             String[] args) {
        if (!sender.hasPermission("keyactions.admin")) {
            sender.sendMessage("§cУ вас нет прав на эту команду.");
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage("§eИспользование: /keyactions <reload|list>");
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // The config is re-read from disk first; without it load would see the cached
                // values again.
                reloadConfig();
                actionManager.load(getConfig());
                // разослать обновлённый список всем онлайн-игрокам
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Each online player gets the full new list, including players who joined
                    // before the reload.
                    sendSync(p);
                }
                sender.sendMessage("§aКонфиг KeyActions перезагружен, действий: "
                        + actionManager.getActions().size());
            }
            case "list" -> {
                sender.sendMessage("§eЗарегистрированные действия:");
                actionManager.getActions().values().forEach(a ->
                        sender.sendMessage(" §7- §f" + a.getId()
                                + " §7(" + a.getDisplayName()
                                + ", клавиша по умолчанию: " + a.getDefaultKey() + ")"));
            }
            default -> sender.sendMessage("§eИспользование: /keyactions <reload|list>");
        }
        return true;
    }

    // Доступ для NetworkListener
    public ActionManager getActionManager() {
        return actionManager;
    }
}
