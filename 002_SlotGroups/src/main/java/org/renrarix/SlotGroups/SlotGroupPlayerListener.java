/*
 * Decides at login whether a player gets a slot, using the plugin's group lookups, and releases
 * the slot on quit. A login is let through when getFirstEmpty finds a group that permits login and
 * either no lockdown is active, that group overrides lockdown, or the player has
 * slotgroups.lockdown. Otherwise the login is refused with KICK_FULL and the player's own group
 * message.
 */
package org.renrarix.SlotGroups;

import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.bukkit.event.player.PlayerQuitEvent;

public class SlotGroupPlayerListener implements Listener {
    private static SlotGroups plugin;
    
    public SlotGroupPlayerListener(SlotGroups base) {
        plugin = base;
        // Because the listener registers itself here, constructing it is enough for both handlers
        // to receive events.
        base.getServer().getPluginManager().registerEvents(this, base);
    }
    
    @EventHandler
    public void onPlayerLogin(final PlayerLoginEvent event) {
        Player player = event.getPlayer();
        String name = player.getName();
        String message = null;
        SlotGroup trueGroup = null;
        SlotGroup targetGroup = null;
       
        /* Return if the plugin is disabled. */
        if (!plugin.getEnabled())
            return;
        /* Leave players refused for any reason but a full server alone. */
        else if (!event.getResult().equals(Result.ALLOWED) && !event.getResult().equals(Result.KICK_FULL)) {
            plugin.conOut(Level.INFO, "Ignoring player '" + name + "'");
            return;
        }
        else {
            trueGroup = plugin.getTrueSlotGroup(player);
            // trueGroup supplies the log name and the denial message, while targetGroup is the
            // group that actually takes the player.
            targetGroup = plugin.getFirstEmpty(player);
            
            // A null target, or one whose login value is false, goes straight to the denial below.
            if (targetGroup != null && targetGroup.getLogin()) {
                /* checks for group lockdown. Allow the user in if the group is override or
                 * he has the slotgroups.lockdown permission.
                 */
                if (!plugin.getLockdown() || targetGroup.getOverride() || SlotGroups.perm.has(player, "slotgroups.lockdown")) {
                    plugin.joined(player, targetGroup);
                    plugin.conOut(Level.INFO, "Allowing " + player.getName() + " in slot group '" + trueGroup.getName() + "' to join. (" + targetGroup.getName() + ": " + targetGroup.getOnline() + "/" + targetGroup.getSize() + ")");           
                    /* Force the result so a full server's denial is overridden. */
                    event.setResult(Result.ALLOWED);
                    event.allow();
                    return;
                }
            }

            /* No usable slot group for the player: deny entry. */
            if (trueGroup != null && trueGroup.getMessage() != null) message = trueGroup.getMessage();
            else message = "This server is full!";
            
            if (trueGroup != null)
                plugin.conOut(Level.INFO, "Denying " + player.getName() + " in slot group '" + trueGroup.getName() + "' entry. (" + trueGroup.getName() + ": " + trueGroup.getOnline() + "/" + trueGroup.getSize() + ")");
            else
                plugin.conOut(Level.WARNING, "Could not find a slotgroup for " + player.getName() + "!");

            event.setResult(Result.KICK_FULL);
            event.disallow(Result.KICK_FULL, message);
        }
    }
    
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        Player player = event.getPlayer();
        SlotGroup trueGroup = null, 
                  slotGroup = null;
        
        if (!plugin.getEnabled()) return;
        else {
            trueGroup = plugin.getTrueSlotGroup(player);
            // The slot released is the one from getSlotGroup; trueGroup only names the player's
            // own group in the log line.
            slotGroup = plugin.getSlotGroup(player);
            
            if (slotGroup != null) {
                plugin.left(player, slotGroup);
                plugin.conOut(Level.INFO, "Player " + player.getName() + " in slot group '" + trueGroup.getName() + "' quit. (" + slotGroup.getName() + ": " + slotGroup.getOnline() + "/" + slotGroup.getSize() + ")");
            }
        }
    }
}
