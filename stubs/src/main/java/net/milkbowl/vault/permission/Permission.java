// Stand-in for the permission service's Permission: each player's nodes kept in memory by player
// name. The console holds every node.
package net.milkbowl.vault.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Permission {
  private final Map<String, Set<String>> nodes = new HashMap<>();

  public boolean has(CommandSender sender, String node) {
    return !(sender instanceof Player) || has((Player) sender, node);
  }

  public boolean has(Player player, String node) {
    return nodes.getOrDefault(player.getName(), Set.of()).contains(node);
  }

  public boolean playerAdd(Player player, String node) {
    return nodes.computeIfAbsent(player.getName(), name -> new HashSet<>()).add(node);
  }

  public boolean playerRemove(Player player, String node) {
    Set<String> held = nodes.get(player.getName());
    return held != null && held.remove(node);
  }
}
