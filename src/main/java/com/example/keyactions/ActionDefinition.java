/*
 * Immutable description of one configured action: its id, display name, default key, permission
 * node, executor kind, command text and cooldown. ActionManager.load builds instances from
 * config.yml. The sync payload reads the id, key and name, and NetworkListener reads the
 * permission, executor, command and cooldown when a trigger arrives.
 */
package com.example.keyactions;

/**
 * Описание одного действия, получаемое из config.yml.
 */
public class ActionDefinition {

    /**
     * CONSOLE dispatches the command as the server console. PLAYER dispatches it as the player who
     * sent the trigger, and only while that player is still online.
     */
    public enum Executor {
        CONSOLE,
        PLAYER
    }

    private final String id;
    private final String displayName;
    private final String defaultKey;      // дефолт, например "key.keyboard.k"
    private final String permission;      // пустая строка = доступно всем
    private final Executor executor;
    private final String command;
    /**
     * Minimum gap in milliseconds between two accepted triggers of this action by the same player.
     * With 0, every trigger passes as long as the clock moves forward.
     */
    private final long cooldownMs;

    public ActionDefinition(String id,
                            String displayName,
                            String defaultKey,
                            String permission,
                            Executor executor,
                            String command,
                            long cooldownMs) {
        this.id = id;
        this.displayName = displayName;
        this.defaultKey = defaultKey;
        // A null permission becomes "", so requiresPermission below decides access by emptiness
        // alone.
        this.permission = permission == null ? "" : permission;
        this.executor = executor;
        this.command = command;
        this.cooldownMs = cooldownMs;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDefaultKey() {
        return defaultKey;
    }

    public String getPermission() {
        return permission;
    }

    public boolean requiresPermission() {
        // When this is false, NetworkListener skips the hasPermission check and any player may
        // trigger the action.
        return permission != null && !permission.isEmpty();
    }

    public Executor getExecutor() {
        return executor;
    }

    public String getCommand() {
        return command;
    }

    public long getCooldownMs() {
        return cooldownMs;
    }
}
