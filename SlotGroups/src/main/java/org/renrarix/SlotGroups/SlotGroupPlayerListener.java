/*
 * Admits or refuses logins by slot group capacity and releases a player's slot on quit. The
 * constructor stores the plugin in a static field and registers this listener, which activates
 * both handlers. On login, a player who was allowed, or refused only for a full server, is placed
 * into the group from getFirstEmpty when it allows login and passes lockdown; otherwise the player
 * is refused with the true group's message. On quit, only players recorded in slotPlayer are
 * released through plugin.left.
 */
package org.renrarix.SlotGroups;

import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.event.player.PlayerQuitEvent;

public class SlotGroupPlayerListener implements Listener {
  private static SlotGroups plugin;

  public SlotGroupPlayerListener(SlotGroups ref) {
    plugin = ref;
    ref.getServer().getPluginManager().registerEvents(this, ref);
  }

  /**
   * MONITOR runs after other listeners, so the results set by them are visible here.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPlayerLogin(PlayerLoginEvent event) {
    Player player = event.getPlayer();
    String name = player.getName();

    // While the plugin reports itself disabled, the event is left exactly as other listeners set
    // it.
    if (plugin.getEnabled()) {
      // Logins refused for any reason but a full server keep their result and take no slot.
      if (event.getResult().equals(Result.ALLOWED)
          || event.getResult().equals(Result.KICK_FULL)) {
        // The true group supplies the log text and the denial message, while the target group is
        // where the player is actually charged.
        SlotGroup trueGroup = plugin.getTrueSlotGroup(player);
        SlotGroup targetGroup = plugin.getFirstEmpty(player);
        // The player is admitted only when a target exists and allows login. Under lockdown, the
        // group must also override or the player must hold slotgroups.lockdown. With lockdown on,
        // a non-override group and no permission, the player is denied.
        if (targetGroup != null
            && targetGroup.getLogin()
            && (!plugin.getLockdown() || targetGroup.getOverride() || SlotGroups.perm
                .has(player, "slotgroups.lockdown"))) {

          // The slot is taken before the log line, so the printed online count already includes
          // this player.
          plugin.joined(player, targetGroup);

          plugin.conOut(Level.INFO, "Allowing " + player.getName()
              + " in slot group '" + trueGroup.getName() + "' to join. ("
              + targetGroup.getName() + ": " + targetGroup.getOnline() + "/"
              + targetGroup.getSize() + ")");
          // This replaces a full server's result, so the slot groups alone decide capacity.
          event.setResult(Result.ALLOWED);
          event.allow();
        } else {
          // A missing group or message falls back to a fixed text.
          String message = null;
          if (trueGroup != null && trueGroup.getMessage() != null)
            message = trueGroup.getMessage();
          else
            message = "This server is full!";

          if (trueGroup != null)
            plugin.conOut(Level.INFO, "Denying " + player.getName()
                + " in slot group '" + trueGroup.getName() + "' entry. ("
                + trueGroup.getName() + ": " + trueGroup.getOnline() + "/"
                + trueGroup.getSize() + ")");
          else
            plugin.conOut(Level.WARNING, "Could not find a slotgroup for "
                + player.getName() + "!");

          // Every refusal here is reported as a full server, whatever the cause.
          event.setResult(Result.KICK_FULL);
          event.disallow(Result.KICK_FULL, message);
        }
      } else {
        plugin.conOut(Level.INFO, "Ignoring player '" + name + "'");
      }
    }
  }

  @EventHandler
  public void onPlayerQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    // Both group lookups run before the membership check, but they are used only for recorded
    // players.
    if (plugin.getEnabled()) {
      SlotGroup trueGroup = plugin.getTrueSlotGroup(player);
      SlotGroup slotGroup = plugin.getSlotGroup(player);
      // Players without a recorded assignment are neither released nor logged, so no count is
      // decremented for them.
      if (plugin.slotPlayer.containsKey(player.getName())) {
        plugin.left(player, slotGroup);
        plugin.conOut(Level.INFO, "Player " + player.getName()
            + " in slot group '" + trueGroup.getName() + "' quit. ("
            + slotGroup.getName() + ": " + slotGroup.getOnline() + "/"
            + slotGroup.getSize() + ")");
      }
    }
  }

}
