package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's PluginCommand: a command from plugin.yml run by the plug-in's executor. */
public final class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;

    public PluginCommand(String name, String usage, String permission, Plugin plugin) {
        super(name, usage, permission);
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
