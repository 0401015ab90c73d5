// Stand-in for the game server's Server: the members that the plug-in calls.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {
  int getMaxPlayers();

  Player[] getOnlinePlayers();

  /** The online player of that name, ignoring case, or null. */
  Player getPlayer(String name);

  ServicesManager getServicesManager();

  PluginManager getPluginManager();
}
