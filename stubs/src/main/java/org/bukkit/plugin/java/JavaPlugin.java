// Stand-in for the game server's JavaPlugin: the base class of a plug-in, which the server
// prepares with init before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private File file;
  private ConfigurationSection config;

  public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.file = file;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  /** False makes the server show the command's usage line. */
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  public PluginDescriptionFile getDescription() {
    return description;
  }

  public Server getServer() {
    return server;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  /** The plug-in's jar. */
  protected File getFile() {
    return file;
  }

  /** The data folder's config.yml, read on the first call. */
  public ConfigurationSection getConfig() {
    if (config == null)
      reloadConfig();
    return config;
  }

  /** Reads the data folder's config.yml again; a missing or empty file gives an empty section. */
  public void reloadConfig() {
    File confFile = new File(dataFolder, "config.yml");
    Object yaml = null;
    if (confFile.exists()) {
      try (InputStream in = new FileInputStream(confFile)) {
        yaml = new Yaml().load(in);
      } catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    config = new ConfigurationSection(yaml instanceof Map ? (Map<?, ?>) yaml : Map.of());
  }
}
