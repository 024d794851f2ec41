package org.bukkit.configuration.file;

import org.bukkit.configuration.ConfigurationSection;

import java.io.File;
import java.io.IOException;

/** Stand-in for Paper's FileConfiguration: a root section that can be saved to a file. */
public abstract class FileConfiguration extends ConfigurationSection {
    public abstract void save(File file) throws IOException;
}
