/*
 * Sends players a configured application link in three ways: the staff command, a delayed message
 * after joining, and a repeating reminder to online players. Each player path ends in
 * sendLinkMessage, which fills {prefix} and {link} from config. Java clients get a click-to-open
 * component, while Bedrock clients, detected through Floodgate, get plain colored text with the
 * URL appended. The reminder timer is held in one field and is cancelled before it is rescheduled
 * on enable and on reload, so at most one of its timers runs.
 */
package me.Sock.staffApps;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaffAppsPlugin extends JavaPlugin implements CommandExecutor, TabCompleter, Listener {

    /**
     * Parses '&' color codes, including hex colors, into Adventure components for Java players;
     * Bedrock text goes through colorize instead.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('&').hexColors().build();

    /**
     * Null when reminders are disabled or after onDisable.
     */
    private BukkitTask reminderTask;
    private boolean floodgateAvailable;
    /**
     * Reflective handles filled by setupFloodgate; isBedrockPlayer checks all three before
     * invoking.
     */
    private Object floodgateApiInstance;
    private Method floodgateIsFloodgatePlayer;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Floodgate is resolved before the reminder task is scheduled and before any join or
        // command message can be sent.
        setupFloodgate();

        // getCommand returns null when "staff" is not declared in plugin.yml; the command is then
        // left unwired.
        if (getCommand("staff") != null) {
            getCommand("staff").setExecutor(this);
            getCommand("staff").setTabCompleter(this);
        }

        Bukkit.getPluginManager().registerEvents(this, this);
        startReminderTask();
    }

    @Override
    public void onDisable() {
        if (reminderTask != null) {
            reminderTask.cancel();
            reminderTask = null;
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!getConfig().getBoolean("join.enabled", false)) {
            return;
        }

        // Negative values clamp to 0; seconds become ticks at 20 per second, so the default 20 s
        // is 400 ticks.
        long delaySeconds = Math.max(0L, getConfig().getLong("join.delay-seconds", 20L));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // The online check and config run when the task fires, so a player who left during the
            // delay is skipped and a reload in between is applied.
            Player player = event.getPlayer();
            if (!player.isOnline()) {
                return;
            }

            if (!hasPermission(player, getConfig().getString("join.permission", ""))) {
                return;
            }

            sendLinkMessage(
                    player,
                    getConfig().getString("join.message", ""),
                    getConfig().getString("join.bedrock-message", "")
            );
        }, delaySeconds * 20L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("staff")) {
            return false;
        }

        // Reload is checked before command.permission, so a sender holding staffapps.reload can
        // reload without the permission to see the link.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("staffapps.reload")) {
                sender.sendMessage(colorize(applyPlaceholders(getConfig().getString("messages.no-permission", "&cYou don't have permission."))));
                return true;
            }

            reloadConfig();
            // Rescheduling picks up new reminder settings; without it the old timer keeps its old
            // interval.
            startReminderTask();
            sender.sendMessage(colorize(applyPlaceholders(getConfig().getString("messages.reloaded", "&aStaffApps reloaded."))));
            return true;
        }

        if (sender instanceof Player player) {
            String permission = getConfig().getString("command.permission", "staffapps.use");
            if (!hasPermission(player, permission)) {
                player.sendMessage(colorize(applyPlaceholders(getConfig().getString("messages.no-permission", "&cYou don't have permission."))));
                return true;
            }

            sendLinkMessage(
                    player,
                    getConfig().getString("command.message", "&aApply here: &b{link}"),
                    getConfig().getString("command.bedrock-message", "&aApply here: &b{link}")
            );
        } else {
            // Non-player senders get the Java template with placeholders filled but no color
            // translation and no permission check.
            sender.sendMessage(applyPlaceholders(getConfig().getString("command.message", "Apply here: {link}")));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("staff")) {
            return Collections.emptyList();
        }

        // Only the first argument is completed, and only for senders who may reload.
        if (args.length == 1 && sender.hasPermission("staffapps.reload")) {
            return List.of("reload");
        }

        return Collections.emptyList();
    }

    private void startReminderTask() {
        if (reminderTask != null) {
            reminderTask.cancel();
            reminderTask = null;
        }

        if (!getConfig().getBoolean("reminder.enabled", true)) {
            return;
        }

        // Interval is at least one minute and the initial delay defaults to it; 30 minutes is 30 ×
        // 60 × 20 = 36000 ticks.
        long intervalMinutes = Math.max(1L, getConfig().getLong("reminder.interval-minutes", 30L));
        long initialDelayMinutes = Math.max(0L, getConfig().getLong("reminder.initial-delay-minutes", intervalMinutes));
        long intervalTicks = intervalMinutes * 60L * 20L;
        long initialDelayTicks = initialDelayMinutes * 60L * 20L;

        reminderTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Permission and templates are re-read on every run, so they follow config reloads.
            String permission = getConfig().getString("reminder.permission", "");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!hasPermission(player, permission)) {
                    continue;
                }

                sendLinkMessage(
                        player,
                        getConfig().getString("reminder.message", "&eWe're looking for staff! &bClick to apply."),
                        getConfig().getString("reminder.bedrock-message", "&eWe're looking for staff! &b{link}")
                );
            }
        }, initialDelayTicks, intervalTicks);
    }

    private void sendLinkMessage(Player player, String messageTemplate, String bedrockTemplate) {
        String link = getConfig().getString("link", "");
        // A blank link means no message is sent on any path.
        if (link.isBlank()) {
            return;
        }

        // Bedrock clients cannot click links, so the plain URL is appended to the text
        if (isBedrockPlayer(player)) {
            String message = applyPlaceholders(bedrockTemplate);
            // A blank Bedrock template falls back to the Java template.
            if (message.isBlank()) {
                message = applyPlaceholders(messageTemplate);
            }
            // If the text lacks the URL it is appended after a space, and if both templates are
            // blank the message is just the URL.
            if (!message.contains(link)) {
                message = message.isBlank() ? link : message + " " + link;
            }
            player.sendMessage(colorize(message));
            return;
        }

        String message = applyPlaceholders(messageTemplate);
        // The click event covers the whole message, whether or not the template contains {link}.
        Component component = LEGACY.deserialize(message).clickEvent(ClickEvent.openUrl(link));
        player.sendMessage(component);
    }

    private boolean hasPermission(Player player, String permission) {
        // A null or blank permission counts as granted.
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    private String applyPlaceholders(String template) {
        if (template == null) {
            return "";
        }
        String prefix = getConfig().getString("prefix", "");
        String link = getConfig().getString("link", "");
        // Placeholders are replaced literally, with no color processing.
        return template.replace("{prefix}", prefix).replace("{link}", link);
    }

    private String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // Floodgate is optional, so its API is looked up by reflection
    private void setupFloodgate() {
        try {
            // Any failure, such as the class being absent or a method missing, leaves
            // floodgateAvailable false, and every player is then treated as a Java player.
            Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Method getInstance = apiClass.getMethod("getInstance");
            floodgateApiInstance = getInstance.invoke(null);
            floodgateIsFloodgatePlayer = apiClass.getMethod("isFloodgatePlayer", UUID.class);
            floodgateAvailable = true;
        } catch (Exception ignored) {
            floodgateAvailable = false;
        }
    }

    private boolean isBedrockPlayer(Player player) {
        if (!floodgateAvailable || floodgateApiInstance == null || floodgateIsFloodgatePlayer == null) {
            return false;
        }
        try {
            // Any exception here, including a null result failing to unbox, makes the player count
            // as a Java player.
            return (Boolean) floodgateIsFloodgatePlayer.invoke(floodgateApiInstance, player.getUniqueId());
        } catch (Exception ignored) {
            return false;
        }
    }
}
