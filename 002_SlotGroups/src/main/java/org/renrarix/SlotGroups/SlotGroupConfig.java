/*
 * Loads slot groups from the slots section of the plugin's config.yml into an array, writing the
 * bundled default file first when none exists. It then recomputes each group's online count from
 * the players already connected. reload clears the array and the slot total, then calls load and
 * figureSlots in that order, because figureSlots increments the counts that load has just set to
 * zero. Other code looks groups up by array index or by display name.
 */
package org.renrarix.SlotGroups;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the slot groups from the "slots" section of config.yml, plus their total slot count.
 */
public class SlotGroupConfig extends JavaPlugin {
    /**
     * Static, so every instance shares the plugin passed to the most recent constructor call.
     */
    private static SlotGroups plugin;
    
    private SlotGroup[] slots;
    private int         slotTypes      = 0;
    /**
     * Sum of every loaded group's size; load adds to it without zeroing it, so only reload resets
     * it.
     */
    private int         slotNum        = 0;
    
    public SlotGroupConfig(SlotGroups base) {
        plugin = base;
    }
    
    public String reload() {
        slots = null;
        // Room for 32 groups, which load widens for more; it fills it from index 0 upward.
        slots = new SlotGroup[32];
        slotTypes = 0;
        slotNum = 0;
        
        load();
        figureSlots();
        
        return plugin.pluginName + " v" + plugin.pluginVers + " reloaded.";
    }
    
    public void load() {
        File confFile = new File(plugin.getDataFolder(), "config.yml");
        
        slots = null;
        slots = new SlotGroup[32];
        
        if (!confFile.getParentFile().exists() || !confFile.exists()) create(confFile);
        
        ConfigurationSection slotsList = plugin.getConfig().getConfigurationSection("slots");
        if (slotsList != null) {
            Set<String> slotNames = slotsList.getKeys(false);
            // With more than 32 keys the array is replaced by one of exactly the key count, so
            // index i below always fits.
            if (slotNames.size() > slots.length) slots = new SlotGroup[slotNames.size()];
            
            int i = 0; slotTypes = 0;
            // The key set's iteration order sets each group's index in the array.
            for (String name : slotNames) {
                ConfigurationSection slotOpts = slotsList.getConfigurationSection(name);
                if (slotOpts != null) {
                    slots[i] = new SlotGroup();
                    slots[i].setName(slotOpts.getString("name"));
                    // A missing size yields -1, which setSize rejects, so the group keeps 0 slots
                    // and reports full.
                    slots[i].setSize(slotOpts.getInt("size", -1));
                    slots[i].setOnline(0);
                    slots[i].setMessage(slotOpts.getString("message"));
                    // The permission suffix comes from the section key in lower case, while the
                    // display name comes from the name entry.
                    slots[i].setPerm(name.toLowerCase());
                    slots[i].setLogin(slotOpts.getBoolean("login", true));
                    slots[i].setOverride(slotOpts.getBoolean("override", false));
                    slots[i].setChildren(slotOpts.getStringList("children").toArray(new String[0]));
                    slotNum += slots[i].getSize();

                    plugin.conOut(Level.INFO, "Loaded slot group '" + slots[i].getName() + "' with " + slots[i].getSize() + " slots.");
                }
                // i advances even for a key that is not a section, which leaves a null entry at
                // that index, and slotTypes still counts it: for keys a, b and c where b is a
                // plain value, slots[1] is null and slotTypes is 3.
                i++;
            }
            
            slotTypes = i;
            
            plugin.conOut(Level.INFO, "Finished loading " + slotTypes + " slot groups with " + slotNum + " total slots.");
        } else {
            plugin.conOut(Level.SEVERE, "Problem loading slots or no slots configured... Disabling.");
            plugin.onDisable();
        }
    }
    
    public void create(File confFile) {        
        if (!confFile.getParentFile().exists()) {
            if (!confFile.getParentFile().mkdirs()) {
                plugin.conOut(Level.SEVERE, "Error creating plugin directory, disabling...");
                plugin.onDisable();
            }
        }

        // Without braces this if covers the whole try statement, finally block included, so the
        // default copy runs only when the file was missing, and it still runs when createNewFile
        // throws.
        if (!confFile.exists())
            try {
                confFile.createNewFile();
            } catch (IOException e) {
                plugin.conOut(Level.SEVERE, "Error creating configuration file, disabling...");
                plugin.onDisable();
            } finally {
                // Copy the bundled default config into the data folder
                plugin.conOut(Level.WARNING, "No configuration found, creating default config file...");
                ClassLoader classLoader = plugin.getClass().getClassLoader();
                InputStream inFile = classLoader.getResourceAsStream("config.yml");
                BufferedOutputStream outFile = null;
                try {
                    outFile = new BufferedOutputStream( new FileOutputStream( plugin.getDataFolder() + "/config.yml" ) );
                    byte[] buffer = new byte[32768];
                    int bytesRead = 0;
                    // read returns -1 at the end of the stream, which ends the loop, and each pass
                    // copies up to 32768 bytes. If the resource is absent, inFile is null and the
                    // read throws, which the catch below logs.
                    while((bytesRead = inFile.read(buffer)) > 0)
                        outFile.write(buffer, 0, bytesRead);
                } catch (Exception e) {
                    plugin.conOut(Level.SEVERE, e.toString());
                    plugin.conOut(Level.SEVERE, "Error creating default config file!");
                } finally {
                    // Each close is attempted on its own, so a failure closing one stream still
                    // lets the other close.
                    try {if (inFile != null) inFile.close();} catch (IOException ignore) {}
                    try {if (outFile!= null) outFile.close();} catch (IOException ignore) {}
                }
            }
    }
    
    protected SlotGroup getSlot(int i) {
        // Indexes outside the array return null, and so do in-range indexes past the loaded
        // groups.
        if (i >= 0 && i < slots.length) return slots[i];
        else return null;
    }
    
    protected SlotGroup getSlotByName(String name) {
        for (int i = 0; i < slots.length; i++) {
            // Compares display names ignoring case, so a null argument never matches and the
            // method returns null.
            if (slots[i] != null && slots[i].getName().equalsIgnoreCase(name)) return slots[i];
        }
        return null;
    }
    
    protected SlotGroup[] getSlotGroups() {
        // Returns the live array, which can hold null entries after the loaded groups.
        return slots;
    }
    
    protected int getSlotTypes() {
        return slotTypes;
    }
    
    protected int getSlotNum() {
        return slotNum;
    }
    
    protected void figureSlots() {
        
        Player[] players = plugin.getServer().getOnlinePlayers();
        
        // A player recorded in slotPlayer counts against that recorded group; anyone else, or one
        // recorded in a group the reload removed, counts against getSlotGroup's result.
        for (int i = 0; i < players.length; i++) {
            // The clear runs before the containsKey test, so that test sees the player's record
            // after any clearing.
            if (getSlotByName(plugin.slotPlayer.get(players[i].getName())) == null) plugin.clearSlotGroup(players[i]);
            if (plugin.slotPlayer.containsKey(players[i].getName()))
                getSlotByName(plugin.slotPlayer.get(players[i].getName())).incOnline();
            else
                plugin.getSlotGroup(players[i]).incOnline();
        }
    }
}
