/*
 * Builds the slot group array from the plugin's config.yml "slots" section, writing the bundled
 * default file first when the folder or file is missing. reload resets the counters, rereads the
 * file, runs load, then reassigns every online player through reloadSlots. The slots array,
 * slotTypes and slotNum are shared state read by the lookup methods. The plugin reference is
 * static and set only by the constructor, so an instance must be built before any method runs.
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

public class SlotGroupConfig {
  private static SlotGroups plugin;
  private SlotGroup[] slots;
  private int slotTypes = 0;
  private int slotNum = 0;

  public SlotGroupConfig(SlotGroups ref) {
    plugin = ref;
  }

  /**
   * slotNum is zeroed here because load only adds to it; calling load directly again would double
   * the total.
   */
  public String reload() {
    slots = null;
    slots = new SlotGroup[32];

    slotTypes = 0;
    slotNum = 0;

    // reloadConfig comes before load so that getConfig returns the file's current contents rather
    // than the cached copy.
    plugin.reloadConfig();
    load();

    // Groups built by load start with an online count of 0, so players must be placed again or
    // every group would look empty.
    reloadSlots();

    return plugin.pluginName + " v" + plugin.pluginVers
        + " reloaded.";
  }

  public void load() {
    File confFile = new File(plugin.getDataFolder(), "config.yml");
    slots = null;
    // Room for 32 groups, widened below when more are configured.
    slots = new SlotGroup[32];

    if (!confFile.getParentFile().exists() || !confFile.exists())
      create(confFile);

    ConfigurationSection slotsList = plugin.getConfig()
        .getConfigurationSection("slots");
    if (slotsList != null) {
      int i = 0;
      Set<String> slotNames = slotsList.getKeys(false);
      // The array grows past 32 only when there are more keys: 40 keys give a 40-entry array.
      if (slotNames.size() > slots.length)
        slots = new SlotGroup[slotNames.size()];
      slotTypes = 0;
      for (String name : slotNames) {
        ConfigurationSection slotOpts = slotsList
            .getConfigurationSection(name);
        // i advances even when a key is not a section, which leaves that entry null and still
        // counts it in slotTypes.
        if (slotOpts != null) {
          slots[i] = new SlotGroup();

          slots[i].setName(slotOpts.getString("name"));
          // A missing size gives -1, which setSize ignores, so the group keeps size 0.
          slots[i].setSize(slotOpts.getInt("size", -1));
          slots[i].setOnline(0);
          slots[i].setMessage(slotOpts.getString("message"));
          // The permission is the lowercased config key, not the display name read from "name".
          slots[i].setPerm(name.toLowerCase());
          slots[i].setLogin(slotOpts.getBoolean("login", true));
          slots[i].setOverride(slotOpts.getBoolean("override", false));

          slots[i].setChildren(slotOpts.getStringList("children")
              .toArray(new String[0]));
          // slotNum sums each group's final size. Sizes of 6 and 4 give 10.
          slotNum = slotNum + slots[i].getSize();

          plugin.conOut(Level.INFO,
              "Loaded slot group '" + slots[i].getName() + "' with "
                  + slots[i].getSize() + " slots.");
        }
        i++;
      }
      slotTypes = i;

      plugin.conOut(Level.INFO, "Finished loading " + slotTypes
          + " slot groups with " + slotNum + " total slots.");
    } else {
      plugin.conOut(Level.SEVERE,
          "Problem loading slots or no slots configured... Disabling.");
      plugin.onDisable();
    }
  }

  // Creates the plugin folder and writes the bundled default config.yml into it.
  public void create(File confFile) {
    if (!confFile.getParentFile().exists()) {
      if (!confFile.getParentFile().mkdirs()) {
        plugin.conOut(Level.SEVERE,
            "Error creating plugin directory, disabling...");
        plugin.onDisable();
      }
    }
    // The copy sits in finally, so it is attempted whether or not createNewFile threw.
    if (!confFile.exists()) {
      try {
        confFile.createNewFile();
      } catch (IOException ex) {
        plugin.conOut(Level.SEVERE,
            "Error creating configuration file, disabling...");
        plugin.onDisable();
      } finally {
        plugin.conOut(Level.WARNING,
            "No configuration found, creating default config file...");
        ClassLoader classLoader = plugin.getClass().getClassLoader();
        InputStream inFile = classLoader.getResourceAsStream("config.yml");
        BufferedOutputStream outFile = null;
        try {
          outFile = new BufferedOutputStream(
              new FileOutputStream(plugin.getDataFolder() + "/config.yml"));

          // Copies in 32 KB chunks until read returns -1 at end of stream.
          byte[] buffer = new byte[32768];
          int bytesRead = 0;
          while ((bytesRead = inFile.read(buffer)) > 0) {
            outFile.write(buffer, 0, bytesRead);
          }
        } catch (Exception ex) {
          plugin.conOut(Level.SEVERE, ex.toString());
          plugin.conOut(Level.SEVERE, "Error creating default config file!");
        } finally {
          // Close failures are swallowed, so a failed close is never logged.
          if (inFile != null)
            try {
              inFile.close();
            } catch (IOException ex) {
            }
          if (outFile != null)
            try {
              outFile.close();
            } catch (IOException ex) {
            }
        }
      }
    }
  }

  /**
   * Out-of-range indexes give null instead of throwing, and in-range entries can also be null.
   */
  protected SlotGroup getSlot(int i) {
    if (i >= 0 && i < slots.length)
      return slots[i];
    else
      return null;
  }

  /**
   * Matches the display name without regard to case and skips null entries. With duplicate names,
   * the first one in array order wins.
   */
  protected SlotGroup getSlotByName(String name) {
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null && slots[i].getName().equalsIgnoreCase(name))
        return slots[i];
    }
    return null;
  }

  protected SlotGroup[] getSlotGroups() {
    return slots;
  }

  protected int getSlotTypes() {
    return slotTypes;
  }

  protected int getSlotNum() {
    return slotNum;
  }

  /**
   * Adds to the existing counts without clearing them. A player recorded in slotPlayer is charged
   * to the group named there, and any other player to plugin.getSlotGroup.
   */
  protected void figureSlots() {
    for (Player player : plugin.getServer().getOnlinePlayers()) {
      if (plugin.slotPlayer.containsKey(player.getName()))
        getSlotByName(plugin.slotPlayer.get(player.getName())).incOnline();
      else
        plugin.getSlotGroup(player).incOnline();
    }
  }

  protected void reloadSlots() {
    // Old assignments name groups that load has replaced, so the map is emptied before each online
    // player is placed again.
    plugin.slotPlayer.clear();

    for (Player player : plugin.getServer().getOnlinePlayers()) {
      SlotGroup slotgroup = plugin.getFirstEmpty(player);
      // A player with no group that has room or allows them is kicked and left unassigned.
      if (slotgroup == null) {
        player.kickPlayer("Your slot has been removed by a configuration change, please rejoin!");
        continue;
      }

      plugin.setSlotGroup(player, slotgroup);

      // Counts start at 0 after load, so each placed player is added here.
      slotgroup.incOnline();
    }
  }
}
