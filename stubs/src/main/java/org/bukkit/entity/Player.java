// Paper API stand-in.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

/**
 * Unlike Paper, extends CommandSender only.
 */
public interface Player extends CommandSender {
    void sendMessage(Component message);

    boolean isOnline();

    UUID getUniqueId();
}
