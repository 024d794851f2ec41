package org.bukkit.command;

/** Stand-in for Paper's CommandExecutor. */
@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
