package org.bukkit.command;

import java.util.List;

/** Stand-in for Paper's Command: a name, aliases, a usage text and a permission. */
public class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    protected Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }

    public String getPermission() {
        return permission;
    }
}
