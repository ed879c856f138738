// Paper server stand-in: runs the plugin that plugin.yml names from console lines.
package org.bukkit;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements PluginManager, BukkitScheduler, CommandSender {
    public final Path configFile;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    final Map<String, Player> online = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final PrintStream out;
    private final JavaPlugin plugin;
    private long tick;

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "plugins"), System.out);
        Scanner in = new Scanner(System.in);
        while (true) {
            try {
                if (!server.handle(in.hasNextLine() ? in.nextLine() : "stop")) {
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
    }

    public StandInServer(Path plugins, PrintStream out) throws Exception {
        Bukkit.server = this;
        this.out = out;
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        configFile = plugins.resolve(description.get("name") + "/config.yml");
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put((String) name, new PluginCommand((String) name));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.onEnable();
    }

    public boolean handle(String line) throws Exception {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "join" -> {
                // Unlike a real join, the UUID is invented: its upper half is zero for bedrock, so
                // this stub's FloodgateApi flags the guest; otherwise it is random.
                UUID id = words[2].equals("bedrock") ? new UUID(0, words[1].hashCode()) : UUID.randomUUID();
                Player player = new Guest(words[1], id, List.of(words).subList(3, words.length));
                online.put(words[1], player);
                for (Listener listener : listeners) {
                    for (Method method : listener.getClass().getMethods()) {
                        // Only handlers taking PlayerJoinEvent are called, with no priorities;
                        // Paper dispatches every event type.
                        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == PlayerJoinEvent.class) {
                            method.invoke(listener, new PlayerJoinEvent(player));
                        }
                    }
                }
            }
            // Fires no PlayerQuitEvent, unlike Paper.
            case "quit" -> online.remove(words[1]);
            case "wait" -> {
                // Time moves only here, 20 ticks per second typed, not continuously as on a real
                // server.
                for (long end = tick + Long.parseLong(words[1]) * 20; tick < end; ) {
                    tick++;
                    for (Task task : List.copyOf(tasks)) {
                        if (task.next[0] <= tick) {
                            task.next[0] = task.period > 0 ? task.next[0] + task.period : Long.MAX_VALUE;
                            task.run.run();
                        }
                    }
                }
            }
            case "stop" -> {
                plugin.onDisable();
                return false;
            }
            case "tab" -> {
                PluginCommand command = commands.get(words[2]);
                out.println(command.getTabCompleter().onTabComplete(online.get(words[1]), command, words[2], Arrays.copyOfRange(words, 3, words.length)));
            }
            default -> {
                boolean typedByPlayer = words.length > 1 && words[1].startsWith("/");
                CommandSender sender = typedByPlayer ? online.get(words[0]) : this;
                String label = typedByPlayer ? words[1].substring(1) : words[0];
                PluginCommand command = commands.get(label);
                // The onCommand result is ignored, whereas Bukkit shows the command's usage on
                // false.
                command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, typedByPlayer ? 2 : 1, words.length));
            }
        }
        return true;
    }

    public void sendMessage(String message) {
        out.println(message);
    }

    public boolean hasPermission(String name) {
        return true;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * A period of 0 makes a one-shot task here, whereas Bukkit repeats it every tick.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, period, new long[] {tick + delay});
        tasks.add(scheduled);
        return () -> scheduled.next[0] = Long.MAX_VALUE;
    }

    /** next[0]: the tick it is due at; never once cancelled or done. */
    private record Task(Runnable run, long period, long[] next) {
    }

    private record Guest(String name, UUID getUniqueId, List<String> permissions) implements Player {
        public void sendMessage(String message) {
            Bukkit.server.out.println("[" + name + "] " + message);
        }

        public void sendMessage(Component message) {
            // Prints the legacy § text and the click value instead of sending a component.
            String click = message.clickEvent() == null ? "" : " <click: " + message.clickEvent().value() + ">";
            sendMessage(LegacyComponentSerializer.legacySection().serialize(message) + click);
        }

        public boolean hasPermission(String name) {
            return permissions.contains(name);
        }

        public boolean isOnline() {
            return Bukkit.server.online.get(name) == this;
        }
    }
}
