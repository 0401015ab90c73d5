// Stand-in for the game server's PlayerLoginEvent: a login that listeners may allow or refuse.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {
  public enum Result {
    ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
  }

  private final Player player;
  private Result result;
  private String message;

  /** The server's own result and kick message, before any listener. */
  public PlayerLoginEvent(Player player, Result result, String message) {
    this.player = player;
    this.result = result;
    this.message = message;
  }

  public Player getPlayer() {
    return player;
  }

  public Result getResult() {
    return result;
  }

  public void setResult(Result result) {
    this.result = result;
  }

  public String getKickMessage() {
    return message;
  }

  public void allow() {
    result = Result.ALLOWED;
    message = "";
  }

  public void disallow(Result result, String message) {
    this.result = result;
    this.message = message;
  }
}
