// Stand-in for the game server's EventPriority: handlers run in this order, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
  NORMAL, MONITOR
}
