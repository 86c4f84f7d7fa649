// Stand-in for the Bukkit server API: the server with its messenger, scheduler, plugin manager and console, loading one plug-in.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class Server implements CommandSender {

    private record Task(long due, Runnable run) {
    }

    private record Handler(Listener listener, Method method) {
    }

    private final PrintStream out;
    private final File folder;
    private final Map<String, Player> players = new LinkedHashMap<>();
    // The server loads one plug-in, so the channels of that plug-in are all the channels there are.
    private final Set<String> outgoing = new HashSet<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    /** Shows everything on out; the plug-in's data folder is plugins/NAME under folder. */
    public Server(PrintStream out, File folder) {
        this.out = out;
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** The start: java -jar STAND-IN-JAR PLUGIN-JAR, then console lines on standard input. */
    public static void main(String[] args) throws IOException {
        Server server = new Server(new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                StandardCharsets.UTF_8), new File("."));
        server.load(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Server.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
        } while (server.handle(line == null ? "stop" : line));
    }

    public void load(ClassLoader loader) {
        plugin = JavaPlugin.load(this, loader, folder);
        plugin.onEnable();
    }

    /** Runs one console line, then one tick passes (N ticks for "tick N"); false once stopped. */
    public boolean handle(String line) {
        String[] words = line.split(" ");
        int ticks = 1;
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(this, words[1], List.of(words).subList(2, words.length));
                players.put(words[1], player);
                callEvent(new PlayerJoinEvent(player));
            }
            case "send" -> {
                String[] parts = line.split(" ", 4);
                PluginMessageListener listener = incoming.get(parts[2]);
                byte[] message = (parts.length > 3 ? parts[3] : "").getBytes(StandardCharsets.UTF_8);
                if (listener != null) listener.onPluginMessageReceived(parts[2], players.get(parts[1]), message);
            }
            case "as" -> dispatchCommand(players.get(words[1]), line.split(" ", 3)[2]);
            case "quit" -> {
                callEvent(new PlayerQuitEvent(players.get(words[1])));
                players.remove(words[1]);
            }
            case "tick" -> ticks = Integer.parseInt(words[1]);
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            default -> dispatchCommand(this, line);
        }
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        return true;
    }

    private void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(task -> task.due() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(task -> task.run().run());
    }

    private void callEvent(Object event) {
        // Handlers run in registration order with no priorities, and an exception inside one is
        // wrapped and stops the rest. Bukkit instead orders handlers by priority and logs handler
        // errors.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void show(String line) {
        out.println(line);
    }

    public Server getMessenger() {
        return this;
    }

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(channel);
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.put(channel, listener);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin) {
        outgoing.clear();
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin) {
        incoming.clear();
    }

    public void sendPluginMessage(Player player, String channel, byte[] message) {
        if (!outgoing.contains(channel)) {
            throw new IllegalArgumentException("Channel is not registered as outgoing: " + channel);
        }
        // The message is printed here rather than delivered to a client.
        show(player.getName() + " <- " + channel + ": " + new String(message, StandardCharsets.UTF_8));
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are scanned, whereas Bukkit also registers non-public @EventHandler
        // methods that the class declares.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + delay, task));
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /** A command that plugin.yml declares goes to its executor; any other is only shown. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command != null) {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            // An unknown command is printed as if it had run, whereas Bukkit tells the sender the
            // command is unknown.
            show(sender.getName() + " issued server command: /" + commandLine);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        show("[CONSOLE] " + message);
    }
}
