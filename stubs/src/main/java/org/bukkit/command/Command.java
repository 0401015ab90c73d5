// Stand-in for the game server's Command: a command that plugin.yml declares.
package org.bukkit.command;

public class Command {
  private final String name;
  private final String usage;

  public Command(String name, String usage) {
    this.name = name;
    this.usage = usage;
  }

  /** The command's own name, whichever alias was typed. */
  public String getName() {
    return name;
  }

  public String getUsage() {
    return usage;
  }
}
