/*
 * Handles keyactions:trigger messages by reading the payload as a UTF-8 action id and looking it
 * up in the plugin's current ActionManager. It then checks permission and the per-player cooldown,
 * in that order, and schedules the command on the main server thread. Because permission is
 * checked first, a denied trigger never records a cooldown time. Cooldown state maps each player
 * UUID to action ids and their last accepted times, and clearPlayer drops it when the player
 * quits.
 */
package com.example.keyactions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.jetbrains.annotations.NotNull;

/**
 * Принимает plugin messages:
 *  - keyactions:trigger — от клиента: "игрок X нажал действие Y"
 *  - keyactions:sync   — мы шлём клиенту список действий + дефолтные клавиши
 *                       (отправка идёт через KeyActionsPlugin, здесь только входящая)
 */
public class NetworkListener implements PluginMessageListener {

    /**
     * The plugin registers this incoming channel and the sync outgoing channel under these exact
     * names in onEnable.
     */
    public static final String CHANNEL_TRIGGER = "keyactions:trigger";
    public static final String CHANNEL_SYNC = "keyactions:sync";

    private final KeyActionsPlugin plugin;

    /** uuid игрока -> (actionId -> время последнего срабатывания в мс) */
    private final Map<String, Map<String, Long>> lastTriggered = new ConcurrentHashMap<>();

    public NetworkListener(KeyActionsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(@NotNull String channel,
                                        @NotNull Player player,
                                        byte[] message) {
        if (!channel.equals(CHANNEL_TRIGGER)) return;

        // Trimming strips surrounding whitespace, so the bytes "heal\n" resolve to "heal". A blank
        // payload is ignored.
        String actionId = new String(message, StandardCharsets.UTF_8).trim();
        if (actionId.isEmpty()) return;

        // The action is looked up through the plugin on every message, so definitions loaded by a
        // reload apply immediately.
        ActionDefinition def = plugin.getActionManager().getAction(actionId);
        if (def == null) {
            // неизвестное действие: только отладочная запись в лог
            plugin.getLogger().fine("Игрок " + player.getName()
                    + " прислал неизвестное действие: " + actionId);
            return;
        }

        // 1. Проверка прав
        if (def.requiresPermission() && !player.hasPermission(def.getPermission())) {
            // A denied trigger is dropped without feedback and does not start the cooldown.
            return;
        }

        // 2. Проверка кулдауна
        if (isOnCooldown(player.getUniqueId().toString(), def)) {
            return;
        }

        // 3. Выполняем команду с заменой %player%
        String command = def.getCommand().replace("%player%", player.getName());

        // Команда выполняется на основном потоке сервера.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The task runs a tick later, which is why the PLAYER branch rechecks isOnline; the
            // console branch runs regardless.
            if (def.getExecutor() == ActionDefinition.Executor.CONSOLE) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } else {
                if (player.isOnline()) {
                    Bukkit.dispatchCommand(player, command);
                }
            }
        });
    }

    /**
     * Checks and records in one step. With a 500 ms cooldown and the last trigger at 1000, a
     * trigger at 1300 is rejected (300 < 500) and leaves 1000 stored. A trigger at 1600 passes and
     * stores 1600, so rejected attempts never extend the window.
     */
    private boolean isOnCooldown(String playerId, ActionDefinition def) {
        long now = System.currentTimeMillis();
        Map<String, Long> perPlayer = lastTriggered.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
        Long last = perPlayer.get(def.getId());
        if (last != null && now - last < def.getCooldownMs()) {
            return true;
        }
        perPlayer.put(def.getId(), now);
        return false;
    }

    /**
     * Called on quit, so a player who rejoins starts with no active cooldowns.
     */
    public void clearPlayer(String playerId) {
        lastTriggered.remove(playerId);
    }
}
