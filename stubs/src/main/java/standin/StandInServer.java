/*
 * Stand-in for the game server that loads plug-ins. It registers the permission service's stand-in,
 * loads the plug-in that plugin.yml names, and takes console lines: logins, quits, bans, permission
 * grants and commands. It keeps no world and speaks no network protocol.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
  private final File root;
  private final int maxPlayers;
  private final PrintStream out;
  // Held here so the logger keeps its handler: the log manager holds loggers only weakly.
  private final Logger log = Logger.getLogger("Minecraft");
  private final Map<String, Player> online = new LinkedHashMap<>();
  private final Set<String> banned = new HashSet<>();
  private final ServicesManager services = new ServicesManager();
  private final PluginManager pluginManager = new PluginManager();
  private final Permission permission = new Permission();
  private final CommandSender console = new StandInSender("CONSOLE");
  private JavaPlugin plugin;

  /** Usage: java -Dmax-players=N -jar stubs.jar PLUGIN.jar, then console lines until stop. */
  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(new File("."), Integer.getInteger("max-players", 20), System.out);
    server.start(new File(args[0]));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
      try {
        server.handle(line);
      } catch (RuntimeException ex) {
        ex.printStackTrace(System.out);
      }
    }
    server.stop();
  }

  /** A server whose plug-ins keep their data under root/plugins, printing to out. */
  public StandInServer(File root, int maxPlayers, PrintStream out) {
    this.root = root;
    this.maxPlayers = maxPlayers;
    this.out = out;
    log.setUseParentHandlers(false);
    for (Handler handler : log.getHandlers())
      log.removeHandler(handler);
    log.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        out.println("[" + record.getLevel() + "] " + record.getMessage());
      }

      @Override
      public void flush() {
        out.flush();
      }

      @Override
      public void close() {
      }
    });
    services.register(Permission.class, permission);
  }

  /** Loads the plug-in in that jar (or classes folder) and enables it. */
  public void start(File pluginFile) throws Exception {
    ClassLoader loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
    PluginDescriptionFile description;
    try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
      description = new PluginDescriptionFile(in);
    }
    plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
    plugin.init(this, description, new File(new File(root, "plugins"), description.getName()), pluginFile);
    plugin.onEnable();
  }

  public void stop() {
    plugin.onDisable();
  }

  /** Carries out one console line. */
  public void handle(String line) {
    String[] words = line.trim().split("\\s+");
    switch (words[0]) {
      case "" -> {
      }
      case "login" -> login(words[1]);
      case "quit" -> {
        Player player = getPlayer(words[1]);
        if (player == null)
          out.println(words[1] + " is not online.");
        else
          disconnect(player, "left the game.");
      }
      case "ban" -> banned.add(words[1].toLowerCase());
      case "perm" -> {
        Player player = getPlayer(words[1]);
        permission.playerAdd(player != null ? player : new StandInPlayer(words[1]), words[2]);
      }
      case "as" -> {
        Player player = getPlayer(words[1]);
        if (player == null)
          out.println(words[1] + " is not online.");
        else
          command(player, Arrays.copyOfRange(words, 2, words.length));
      }
      default -> command(console, words);
    }
  }

  private void login(String name) {
    if (getPlayer(name) != null) {
      out.println(name + " is already online.");
      return;
    }
    Player player = new StandInPlayer(name);
    PlayerLoginEvent event;
    if (banned.contains(name.toLowerCase()))
      event = new PlayerLoginEvent(player, Result.KICK_BANNED, "You are banned from this server.");
    else if (online.size() >= maxPlayers)
      event = new PlayerLoginEvent(player, Result.KICK_FULL, "The server is full!");
    else
      event = new PlayerLoginEvent(player, Result.ALLOWED, "");
    // An admitted player gets no join event here, unlike Bukkit, which fires one after an allowed
    // login.
    pluginManager.callEvent(event);
    if (event.getResult() == Result.ALLOWED) {
      online.put(name.toLowerCase(), player);
      out.println(name + " joined the game.");
    } else {
      out.println(name + " was refused: " + event.getKickMessage());
    }
  }

  private void disconnect(Player player, String why) {
    pluginManager.callEvent(new PlayerQuitEvent(player));
    online.remove(player.getName().toLowerCase());
    out.println(player.getName() + " " + why);
  }

  /** Runs a command of the plug-in, found by its name or an alias, as a real server would. */
  private void command(CommandSender sender, String[] words) {
    String label = words[0].replaceFirst("^/", "").toLowerCase();
    for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
      Map<String, Object> spec = entry.getValue() == null ? Map.of() : entry.getValue();
      Object aliases = spec.getOrDefault("aliases", List.of());
      // No permission node from plugin.yml is tested before onCommand, unlike Bukkit, which
      // refuses such a sender first.
      if (entry.getKey().equalsIgnoreCase(label) || (aliases instanceof List && ((List<?>) aliases).contains(label))) {
        String usage = String.valueOf(spec.getOrDefault("usage", "/" + entry.getKey())).replace("<command>", label);
        Command command = new Command(entry.getKey(), usage);
        if (!plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length)))
          sender.sendMessage(usage);
        return;
      }
    }
    // Bukkit answers an unknown command with a hint to type /help, not with this line.
    sender.sendMessage("Unknown command: " + label);
  }

  @Override
  public int getMaxPlayers() {
    return maxPlayers;
  }

  @Override
  public Player[] getOnlinePlayers() {
    return online.values().toArray(new Player[0]);
  }

  @Override
  public Player getPlayer(String name) {
    // Matches the exact name, ignoring case; Bukkit's getPlayer also accepts an online player
    // whose name starts with the given text.
    return online.get(name.toLowerCase());
  }

  @Override
  public ServicesManager getServicesManager() {
    return services;
  }

  @Override
  public PluginManager getPluginManager() {
    return pluginManager;
  }

  private class StandInSender implements CommandSender {
    private final String name;

    StandInSender(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public void sendMessage(String message) {
      out.println(message);
    }
  }

  private class StandInPlayer extends StandInSender implements Player {
    StandInPlayer(String name) {
      super(name);
    }

    @Override
    public void sendMessage(String message) {
      out.println(getName() + ": " + message);
    }

    @Override
    public void kickPlayer(String message) {
      // Fires only the quit event; Bukkit fires a kick event first, which a listener may cancel.
      disconnect(this, "was kicked: " + message);
    }
  }
}
