// Stand-in for the game server's Player.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
  /** Disconnects the player with the message, firing the quit event as any disconnect does. */
  void kickPlayer(String message);
}
