/*
 * Runs a Bukkit plugin that reserves server slots by group. Each player belongs to a slot group
 * chosen from their Vault permission nodes, and the plugin tracks which group's slot each online
 * player is using right now. onEnable sets up the shared Vault Permission, loads SlotGroupConfig
 * and builds SlotGroupPlayerListener. onCommand then handles /slotgroups (list, reload, version,
 * lockdown, unlock) and /slotgroupsuser (set, remove, info). getTrueSlotGroup works out membership
 * from permissions, while the slot in use is kept in the slotPlayer map, and in this class joined
 * and left change that map together with each group's online counter.
 */
package org.renrarix.SlotGroups;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.gravitydevelopment.updater.Updater;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the state shared with the listener and config: the slot-in-use map, the lockdown flag and
 * the static permission handle. Members are protected, so classes in the same package can also
 * read and change them.
 */
public class SlotGroups extends JavaPlugin
{   
        /**
         * Maps a player name to the name of the slot group whose slot that player is using now,
         * which may be an inherited group rather than the one their permissions give. A missing
         * entry makes getSlotGroup fall back to getTrueSlotGroup, and keys match exactly, case
         * included, as HashMap keys do.
         */
        protected Map<String, String> slotPlayer = new HashMap<String, String>();
        /**
         * Writes to the shared logger named Minecraft, and conOut puts pluginConTag in front of
         * every line.
         */
        private static final Logger log = Logger.getLogger("Minecraft");
        /**
         * Set by the lockdown subcommand and cleared by unlock. This class only toggles and
         * reports it, and exposes it through getLockdown.
         */
        private boolean lockdown = false;
        /**
         * Static Vault permission service filled in by setupPermissions. checkPerm,
         * getTrueSlotGroup and the user commands all call it, so it must be set before any command
         * runs.
         */
        protected static Permission perm = null;
        /**
         * Created in onEnable after permissions are set up; it supplies slot groups by index and
         * by name.
         */
        private SlotGroupConfig config;
        /**
         * Starts true and in this class is set false only by onDisable; it is exposed through
         * getEnabled.
         */
        protected boolean enabled = true;
        
        protected String pluginName;
        protected String pluginVers;
        protected String pluginGameTag;
        protected String pluginConTag;
        
        @Override
        public void onEnable()
        {
                // Pull info from file

                pluginName = getDescription().getName();
                pluginVers = getDescription().getVersion();
                // Chat prefix in & colour codes that makeColour turns into ChatColor values for
                // players. For a plugin named SlotGroups it is &5[&6SlotGroups&5]&f: a purple
                // bracket, a gold name and a white text colour after it.
                pluginGameTag = "&5[&6" + pluginName + "&5]&f";
                // Plain prefix for the console log and console senders, with no colour codes.
                pluginConTag = "[" + pluginName + "]";

                // Permissions are set up before the config and listener are built, so perm is
                // already filled if either calls back into this plugin.
                setupPermissions();
                // The config is given this plugin and is kept in a field, because the commands and
                // the slot lookups below all read from it.
                config = new SlotGroupConfig(this);
                // Logs a loading line and then calls config.load.
                setupConfig();

                // The listener is only constructed and no reference to it is kept here, so
                // whatever it must set up happens in its constructor.
                new SlotGroupPlayerListener(this);


                if (enabled)
                {
                        // Warns but still finishes loading when the configured slot total is above
                        // the server's max players. For example, 30 slots on a 20-player server
                        // logs "30 slots configured, but server is set to 20 slots."
                        if (config.getSlotNum() > getServer().getMaxPlayers())
                        {
                                conOut(Level.WARNING, config.getSlotNum() + " slots configured, but server is set to " + getServer().getMaxPlayers() + " slots.");
                        }           

                        conOut(Level.INFO, pluginName + " v" + pluginVers + " loaded.");
                }

                // Also prints the bare version string to standard output, outside the Logger and
                // without the console tag.
                System.out.println(this.getDescription().getVersion());

        }

        @Override
        public void onDisable()
        {
                // Cleared before the unload message, so getEnabled reports false from here on.
                enabled = false;
                conOut(Level.INFO, pluginName + " v" + pluginVers + " unloaded.");
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
        {
                // Only the command name is lowercased. Subcommand arguments below are compared
                // case by case, so "Reload" falls through to "Invalid operation."
                String cmd = command.getName().toLowerCase();

                // Command: Slot Groups
                if (cmd.equals("slotgroups") || cmd.equals("sg"))
                {
                        if (args.length > 0)
                        {
                                // Only args[0] is logged, so targets and group names in later
                                // arguments are not recorded.
                                conOut(Level.INFO, "[Player Command] " + sender.getName() + ": " + cmd + " " + args[0]);

                                if (args[0].equals("reload"))
                                {
                                        if (checkPerm(sender,"reload"))
                                        {
                                                // config.reload returns the text that is sent back
                                                // to the sender.
                                                msgPlayer(sender, config.reload());
                                        }

                                        return true;
                                }

                                else if (args[0].equals("version"))
                                {
                                        // Everyone who runs version sees this line, but the update
                                        // check below needs the version node.
                                        msgPlayer(sender, pluginName + " " + pluginVers + " slot reservation plugin.");

                                        // Passing false checks quietly, so a sender without the
                                        // node gets no denial message, only the plain version
                                        // line.
                                        if (checkPerm(sender, "version", false))
                                        {
                                                msgPlayer(sender, getCurrentVersion());
                                        }

                                        return true;
                                }

                                else if (args[0].equals("list"))
                                {
                                        if (checkPerm(sender, "list"))
                                        {
                                                // Counts every online player against the configured
                                                // slot total, e.g. "12 of 30 slots used:", and then
                                                // sends the per-group breakdown.
                                                msgPlayer(sender, getServer().getOnlinePlayers().length + " of " + config.getSlotNum() + " slots used:");
                                                msgPlayer(sender, getSlotGroupList());
                                        }

                                        return true;
                                }

                                else if (args[0].equals("lockdown"))
                                {
                                        if (checkPerm(sender, "lockdown"))
                                        {
                                                // Running lockdown a second time leaves the flag set
                                                // and only reports that it already was.
                                                if (lockdown)
                                                {
                                                        msgPlayer(sender, "The server is already in lockdown mode.");
                                                }
                                                else
                                                {
                                                        msgPlayer(sender, "The server is now in lockdown mode.");
                                                        lockdown = true;
                                                }
                                        }

                                        return true;
                                }

                                else if (args[0].equals("unlock"))
                                {
                                        // Unlock is gated by the same lockdown node as lockdown,
                                        // not by a node of its own.
                                        if (checkPerm(sender, "lockdown"))
                                        {
                                                if (lockdown)
                                                {
                                                        msgPlayer(sender, "The server is now unlocked.");
                                                        lockdown = false;
                                                }
                                                else
                                                {
                                                        msgPlayer(sender, "The server is not in lockdown mode.");
                                                }
                                        }

                                        return true;
                                }
                                else
                                {
                                        // Unknown subcommands still return true, so Bukkit shows
                                        // only this message and not the command's usage text.
                                        msgPlayer(sender, "Invalid operation.");
                                        return true;

                                }
                        }
                        else
                        {
                                msgPlayer(sender, "/slotgroups <list|reload|version|lockdown|unlock>");
                                return true;
                        }
                }
                else if (cmd.equals("slotgroupsuser") || cmd.equals("sguser"))
                {
                        /*
                         * Arguments:
                         *      args[0]  =   command
                         *      args[1]  =   target
                         *      args[2]  =   slot group
                         */

                        if (args.length > 0)
                        {
                                if (args[0].equals("set"))
                                {
                                        if (checkPerm(sender, "user.set"))
                                        {
                                                if (args.length < 3)
                                                {
                                                        msgPlayer(sender, "/slotgroupsuser set <user> <slotgroup>");
                                                }
                                                else
                                                {
                                                        // getServer().getPlayer finds only online players,
                                                        // so an offline target gets the "Cannot find" reply.
                                                        Player target = getServer().getPlayer(args[1]);
                                                        // The group is looked up by its configured name, and
                                                        // a null result is reported only after the target
                                                        // check.
                                                        SlotGroup slotGroup = config.getSlotByName(args[2]);

                                                        // Error: User not found
                                                        if (target == null)
                                                        {
                                                                msgPlayer(sender, "Cannot find that the user '" + args[1] + "'.");
                                                                return true;
                                                        }

                                                        // Error: Slot group not found on server
                                                        if (slotGroup == null)
                                                        {
                                                                msgPlayer(sender, "Cannot find slot group '" + args[2] + "'.");
                                                                return true;
                                                        }

                                                        // Error: User is already in slot group
                                                        if (getTrueSlotGroup(target) == slotGroup)
                                                        {
                                                                // Groups are compared by reference, which relies on
                                                                // config handing back the same SlotGroup objects
                                                                // from getSlotByName and getSlot.
                                                                msgPlayer(sender, "Player is already in slot group '" + slotGroup.getName() + "'!");
                                                                return true;
                                                        }

                                                        // Send off the target's current slot
                                                        SlotGroup trueGroup = getTrueSlotGroup(target);
                                                        // Order matters here. The true group is read before
                                                        // its node is removed, and left is given the group
                                                        // actually in use, so that group's online count is
                                                        // the one lowered. For example, a VIP member using
                                                        // an inherited Default slot lowers Default's count,
                                                        // loses the VIP node, and is then counted in the new
                                                        // group.
                                                        left(target, getSlotGroup(target));
                                                        // Only the node of the highest-ranked group the
                                                        // player holds is removed; nodes for lower groups
                                                        // the player also holds stay in place.
                                                        perm.playerRemove(target, "slotgroups.group." + trueGroup.getPerm());


                                                        // Join the new slot
                                                        joined(target, slotGroup);
                                                        // joined records the new group in slotPlayer and
                                                        // raises its count. After this node is granted,
                                                        // getTrueSlotGroup returns the new group, as long as
                                                        // the player holds no node for a higher-indexed
                                                        // group.
                                                        perm.playerAdd(target, "slotgroups.group." + slotGroup.getPerm());

                                                        msgPlayer(sender, "Set '" + target.getName() + "' to be in slot group '" + slotGroup.getName() + "'.");
                                                }

                                        }

                                        return true;
                                }
                                else if (args[0].equals("remove"))
                                {
                                        if (checkPerm(sender, "user.remove"))
                                        {
                                                if (args.length < 3)
                                                {
                                                        msgPlayer(sender,"/slotgroupsuser remove <user> <slotgroup>");
                                                }
                                                else
                                                {
                                                        Player target = getServer().getPlayer(args[1]);
                                                        SlotGroup slotGroup = config.getSlotByName(args[2]);

                                                        // Error: User not found
                                                        if (target == null)
                                                        {
                                                                msgPlayer(sender, "Cannot find that the user '" + args[1] + "'.");
                                                                return true;
                                                        }

                                                        // Error: Slot group not found on server
                                                        if (slotGroup == null)
                                                        {
                                                                msgPlayer(sender, "Cannot find slot group '" + args[2] + "'.");
                                                                return true;
                                                        }

                                                        // Error: User is not in slot group
                                                        if (getTrueSlotGroup(target) != slotGroup)
                                                        {
                                                                // Only the player's true, highest-ranked group can
                                                                // be removed; naming a lower group they also hold
                                                                // gives this error.
                                                                msgPlayer(sender, "Player is not in slot group '" + slotGroup.getName() + "'!");
                                                                return true;
                                                        }

                                                        // Send off the target's current slot
                                                        left(target, getSlotGroup(target));

                                                        // Remove from the specified group
                                                        perm.playerRemove(target, "slotgroups.group." + slotGroup.getPerm());
                                                        // Rejoin the group the player now falls back to
                                                        joined(target, getTrueSlotGroup(target));

                                                        // By now the player has been moved into the
                                                        // next-highest group whose node they still hold, or
                                                        // into the group at index 0. The message names only
                                                        // the group that was removed.
                                                        msgPlayer(sender, "Removed '" + target.getName() + "' from slot group '" + slotGroup.getName() + "'.");
                                                }

                                        }

                                        return true;
                                }

                                else if (args[0].equals("info"))
                                {
                                        if (checkPerm(sender, "user.info"))
                                        {
                                                if (args.length < 2)
                                                {
                                                        msgPlayer(sender,"/slotgroupsuser info <user>");
                                                }
                                                else
                                                {

                                                        // Error: User not found
                                                        Player target = getServer().getPlayer(args[1]);
                                                        
                                                        if (target == null)
                                                        {
                                                                msgPlayer(sender, "Cannot find that the user '" + args[1] + "'.");
                                                        }
                                                        else
                                                        {
                                                               
                                                                // trueGroup comes from permissions and slotGroup
                                                                // from the slotPlayer record; the two differ when
                                                                // the player was placed in an inherited slot.
                                                                SlotGroup trueGroup = getTrueSlotGroup(target);
                                                                SlotGroup slotGroup = getSlotGroup(target);
                                                                
                                                                msgPlayer(sender, target.getName() + " is a member of slot group '" + trueGroup.getName() + "'");
                                                                
                                                                // Compared by reference; when both are the same
                                                                // object the player is in their own group's slot, so
                                                                // only the membership line is sent.
                                                                if (trueGroup != slotGroup)
                                                                {
                                                                        msgPlayer(sender, target.getName() + " is currently using an inherited slot from slot group '" + slotGroup.getName() + "'");                                                                        
                                                                }
                                                        }
                                                }

                                        }

                                        return true;
                                }
                                else
                                {
                                        msgPlayer(sender, "Invalid operation.");
                                        // Returning false makes Bukkit also show the command's
                                        // usage text after this message, unlike the slotgroups
                                        // branch.
                                        return false;
                                }
                        }
                        else
                        {
                                msgPlayer(sender, "/slotgroupsuser <set|remove|info> <user> [slotgroup]");
                                return true;
                        }

                }
                else
                {
                        // Any command this plugin does not handle returns false.
                        return false;
                }
        }


        private void setupConfig()
        {
                conOut(Level.INFO, "Loading configuration...");
                config.load();
        }

        private boolean setupPermissions()
        {
                // Takes the provider that Vault registered for Permission. The boolean result says
                // whether one was found, but onEnable does not use it.
                RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
                SlotGroups.perm = rsp.getProvider();
                return (SlotGroups.perm != null);
        }

        /******************************
         * User methods
         ******************************/

        protected boolean checkPerm(CommandSender sender, String node)
        {
                // Uses the default of telling a denied sender why.
                return checkPerm(sender,node, true);
        }

        /**
         * Puts "slotgroups." in front of the node, or uses "slotgroups" alone when the node is
         * null, so "user.set" is checked as "slotgroups.user.set". When msg is true a denied
         * sender is told so, and callers branch on the boolean result.
         */
        protected boolean checkPerm(CommandSender sender, String node, boolean msg)
        {
                if (node != null)
                {
                        node = "slotgroups." + node;
                }
                else
                {
                        node = "slotgroups";
                }

                if (perm.has(sender, node))
                {
                        return true;
                }
                else
                {
                        if (msg)
                        {
                                msgPlayer(sender, "I'm sorry, but you lack access to that command.");
                        }

                        return false;
                }
        }

        protected void conOut(String text)
        {
                conOut(Level.INFO,text);
        }

        /**
         * Output reads like "[SlotGroups] text" at the given level.
         */
        protected void conOut(Level level, String text)
        {
                log.log(level, String.format("%s %s", pluginConTag, text));
        }

        /**
         * Players get the coloured game tag, and their text goes through makeColour, so & codes
         * inside the text are coloured as well. The console gets the plain tag, and any & codes
         * stay as literal text.
         */
        protected void msgPlayer(CommandSender sender, String text)
        {
                if (sender instanceof Player)
                {
                        text = pluginGameTag + " " + text;
                        text = makeColour(text);
                }
                else
                {
                        text = pluginConTag + " " + text;
                }

                sender.sendMessage(text);
        }

        /**
         * Replaces each two-character code &0 to &f with the ChatColor at the same index in cList,
         * so the two arrays must keep the same length and order. Only lowercase letters are
         * listed, so "&A" is left unchanged, while "&6Gold" becomes the GOLD colour code followed
         * by "Gold".
         */
        protected static String makeColour(String text)
        {
                String[] cSwap = {"&0", "&1", "&2", "&3", "&4", "&5", "&6", "&7", "&8", "&9", "&a", "&b", "&c", "&d", "&e", "&f"};
                ChatColor[]   cList = {ChatColor.BLACK, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA, ChatColor.DARK_RED, ChatColor.DARK_PURPLE, ChatColor.GOLD, ChatColor.GRAY, ChatColor.DARK_GRAY, ChatColor.BLUE, ChatColor.GREEN, ChatColor.AQUA, ChatColor.RED, ChatColor.LIGHT_PURPLE, ChatColor.YELLOW, ChatColor.WHITE};

                for (int i = 0; i < cSwap.length; i++)
                {
                        String oldCode = cSwap[i];
                        if (text.contains(oldCode))
                        {
                                text = text.replace(oldCode, cList[i].toString());
                        }
                }

                return text;
        }

        /**
         * Given a full group, returns the group a player should move into instead, or null when
         * that group lists no children. For example, with VIP full and children [Member, Default],
         * a Member with room is returned; a full Member leads to a search of Member's own
         * children, and Default is never tried.
         */
        private SlotGroup checkChildren(SlotGroup slotGroup)
        {
                String[] children = slotGroup.getChildren();

                if (children.length > 0)
                {
                        // Both branches return, so only the first listed child decides the result.
                        // If that child is full, the search descends into its own children instead
                        // of trying the next sibling. A child name matching no group gives null.
                        for (String child : children)
                        {
                                SlotGroup tempGroup = config.getSlotByName(child);

                                if (tempGroup != null && tempGroup.isFull())
                                {
                                        return checkChildren(tempGroup);
                                }
                                else
                                {
                                        return tempGroup;
                                }
                        }
                }

                return null;
        }

        /**
         * Picks the slot group a joining player should take: their true group if it has room,
         * otherwise whatever checkChildren finds, which may be null. If the true group itself is
         * null, overall server capacity decides: null is returned once the online count reaches
         * max players, and config.getSlot(0) otherwise.
         */
        protected SlotGroup getFirstEmpty(Player player)
        {
                SlotGroup slotGroup = getTrueSlotGroup(player);

                if (slotGroup == null)
                {
                        if (getServer().getOnlinePlayers().length >= getServer().getMaxPlayers())
                        {
                                return null;
                        }
                        else
                        {
                                return config.getSlot(0);
                        }
                }
                else 
                {
                        if (slotGroup.isFull())
                        {
                                return checkChildren(slotGroup);
                        }
                        else
                        {
                                return slotGroup;
                        }
                }

        }

        /*
         * This will return the slotgroup the user is really in
         */
        protected SlotGroup getTrueSlotGroup(Player player)
        {
                // Walks indices from getSlotTypes()-1 down to 0, so higher indices win. With three
                // types and nodes held for groups 0 and 2, group 2 is returned. Null entries are
                // skipped, and if no node matches, index 0 is returned, so a player with no group
                // node counts as the first group.
                for (int i = config.getSlotTypes(); i > 0; i--)
                {
                        if (config.getSlot(i-1) != null)
                        {

                                if (perm.has(player, "slotgroups.group." + config.getSlot(i-1).getPerm()))
                                {
                                        return config.getSlot(i-1);
                                }
                        }
                }

                return config.getSlot(0);

        }


        /*
         * This will return the slotgroup the user is *in*. Could be a parent or child slot.
         */
        protected SlotGroup getSlotGroup(Player player)
        {
                // The map holds a group name, which is looked up again through config on every
                // call.
                String name = player.getName();
                
                if (slotPlayer.containsKey(name))
                {
                        return config.getSlotByName(slotPlayer.get(name));
                }
                else
                {
                        return getTrueSlotGroup(player);
                }
        }

        protected void setSlotGroup(Player player, SlotGroup slotGroup)
        {
                // Stores the group's name rather than the object and replaces any earlier entry
                // for this player.
                slotPlayer.put(player.getName(), slotGroup.getName());
        }

        protected void clearSlotGroup(Player player)
        {
                slotPlayer.remove(player.getName());
        }

        protected String getSlotGroupList()
        {
                SlotGroup[] slotGroups = config.getSlotGroups();
                String text = "";

                if (slotGroups.length > 0)
                {
                        for (int i = 0; i < slotGroups.length; i++)
                        {
                                // Make sure the slot type is configured
                                if (slotGroups[i] != null)
                                {
                                        // A separator goes before every non-null entry except the
                                        // one at index 0, giving text such as "Default: 3/10, VIP:
                                        // 1/5".
                                        if (i != 0)
                                        {
                                                text += ", ";
                                        }
                                        text += slotGroups[i].getName() + ": " + slotGroups[i].getOnline() + "/" + slotGroups[i].getSize();
                                }
                        }

                        return text;
                }

                // Only an empty array reaches this line; an array whose entries are all null
                // returns an empty string above.
                return "Error or no slot groups configured!";
        }

        protected void joined(Player player, SlotGroup slotGroup)
        {
                // joined and left keep slotPlayer and the groups' online counts in step, so each
                // joined for a player should be matched by exactly one left.
                setSlotGroup(player, slotGroup);
                slotGroup.incOnline();
        }

        protected void left(Player player, SlotGroup slotGroup)
        {
                clearSlotGroup(player);
                // The group to lower is passed in by the caller; the name recorded in slotPlayer
                // is not looked up here.
                slotGroup.decOnline();
        }

        protected boolean getEnabled()
        {
                return enabled;
        }

        protected boolean getLockdown()
        {
                return lockdown;
        }

        protected String getCurrentVersion()
        {
                // Builds an Updater that checks for updates but never downloads, passing the
                // numeric argument and this plugin's jar file as given.
                Updater updater = new Updater(this,36844,this.getFile(),Updater.UpdateType.NO_DOWNLOAD, true);

                // Only UPDATE_AVAILABLE and NO_UPDATE get their own messages; every other result
                // is reported as a failed check.
                if (updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE)
                {
                        return "New version available! " + updater.getLatestName();
                }
                else if (updater.getResult() == Updater.UpdateResult.NO_UPDATE)
                {
                        return "Plugin up to date!";
                }
                else
                {
                        return "Version check failed";
                }
        }
}
