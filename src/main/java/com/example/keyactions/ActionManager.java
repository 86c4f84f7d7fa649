/*
 * Turns the actions section of config.yml into an id-keyed map of ActionDefinition and serves
 * lookups and a JSON sync payload from it. load builds a new map and replaces the field only at
 * the end, so a reload never mutates the map earlier callers received. The sync delay read here is
 * the delay the plugin waits after a join before sending the payload.
 */
package com.example.keyactions;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Хранит список действий и формирует пакет для отправки на клиент.
 */
public class ActionManager {

    private final Logger logger;
    private final Gson gson = new Gson();

    /**
     * Insertion order follows config.yml, so both the list command and the sync JSON show actions
     * in the order they are written there.
     */
    private Map<String, ActionDefinition> actions = new LinkedHashMap<>();
    /**
     * The join handler clamps this to at least 1 tick.
     */
    private int syncDelayTicks = 20;

    public ActionManager(Logger logger) {
        this.logger = logger;
    }

    public void load(FileConfiguration config) {
        Map<String, ActionDefinition> loaded = new LinkedHashMap<>();
        // The delay is read before the actions section is checked, so it is still applied when
        // that section is missing.
        syncDelayTicks = config.getInt("sync-delay-ticks", 20);

        ConfigurationSection actionsSection = config.getConfigurationSection("actions");
        if (actionsSection == null) {
            logger.warning("В config.yml не найден раздел 'actions'. Действий не будет.");
            actions = loaded;
            return;
        }

        // Only top-level ids are read; a value under actions that is not itself a section is
        // skipped just below.
        for (String id : actionsSection.getKeys(false)) {
            ConfigurationSection s = actionsSection.getConfigurationSection(id);
            if (s == null) continue;

            String displayName = s.getString("display-name", id);
            String key = s.getString("key", "key.keyboard.unknown");
            String permission = s.getString("permission", "");
            String command = s.getString("command", "");
            // Without cooldown-ms, an action accepts at most one trigger per player every 500 ms.
            long cooldown = s.getLong("cooldown-ms", 500L);
            String executorRaw = s.getString("executor", "CONSOLE");

            ActionDefinition.Executor executor;
            try {
                // The value is trimmed and upper-cased, so " player " becomes PLAYER. Anything
                // unknown falls back to CONSOLE with a warning.
                executor = ActionDefinition.Executor.valueOf(executorRaw.trim().toUpperCase());
            } catch (IllegalArgumentException ex) {
                logger.warning("Неизвестный executor '" + executorRaw
                        + "' для действия '" + id + "', используется CONSOLE.");
                executor = ActionDefinition.Executor.CONSOLE;
            }

            // This check runs after executor parsing, so an entry with no command may still log an
            // executor warning before it is dropped.
            if (command.isEmpty()) {
                logger.warning("Действие '" + id + "' не имеет команды (command) — пропущено.");
                continue;
            }

            loaded.put(id, new ActionDefinition(id, displayName, key, permission, executor, command, cooldown));
        }

        this.actions = loaded;
        logger.info("Загружено действий: " + loaded.size());
    }

    public Map<String, ActionDefinition> getActions() {
        return actions;
    }

    /**
     * Returns null for an unknown id, and NetworkListener treats null as an unknown action.
     */
    public ActionDefinition getAction(String id) {
        return actions.get(id);
    }

    public int getSyncDelayTicks() {
        return syncDelayTicks;
    }

    /**
     * Формирует JSON-массив всех действий для отправки через plugin message.
     */
    public byte[] buildSyncPayload() {
        // Only id, key and name are sent; permission, command, executor and cooldown stay on the
        // server. One action "heal" with key "key.keyboard.k" and name "Heal" encodes as
        // [{"id":"heal","key":"key.keyboard.k","name":"Heal"}] in UTF-8 bytes.
        JsonArray array = new JsonArray();
        for (ActionDefinition def : actions.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", def.getId());
            obj.addProperty("key", def.getDefaultKey());
            obj.addProperty("name", def.getDisplayName());
            array.add(obj);
        }
        return gson.toJson(array).getBytes(StandardCharsets.UTF_8);
    }
}
