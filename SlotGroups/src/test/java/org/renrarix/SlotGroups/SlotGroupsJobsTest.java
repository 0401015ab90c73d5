/*
 * Drives the SlotGroups plug-in through one TestServer per test, feeding console lines and
 * checking only the text printed since the previous run call. Logins and quits fire the login and
 * quit events the plug-in listens to, while sg and sguser lines reach its command handler. Each
 * test gets a fresh temporary folder, so config.yml and all slot counts start over. Permission
 * grants are kept by name, so they may come before the player logs in.
 */
package org.renrarix.SlotGroups;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a job, each from the console of the stand-in server. */
public class SlotGroupsJobsTest {
  /**
   * Shared with SlotGroupsRulesTest. Sizes add up to 7 slots, VIP overflows into Default, and
   * Closed refuses every login because of login: false.
   */
  static final String CONFIG = "slots:\n"
      + "  default: {name: Default, size: 1, message: Default is full}\n"
      + "  vip: {name: VIP, size: 1, message: VIP is full, children: [Default]}\n"
      + "  closed: {name: Closed, size: 5, login: false, message: Closed for now}\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each part is checked on its own, so their order in the output is not tested; a failure prints
   * the whole output.
   */
  static void assertContains(String out, String... parts) {
    for (String part : parts)
      assertTrue("expected '" + part + "' in:\n" + out, out.contains(part));
  }

  /** Another plug-in, refusing kim for a reason of its own. */
  public static class OtherPlugin implements Listener {
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
      // The test expects the plug-in to log kim as ignored, so its own handler must run after this
      // NORMAL one in PluginManager's priority order.
      if (event.getPlayer().getName().equals("kim"))
        event.disallow(Result.KICK_OTHER, "Not today");
    }
  }

  private TestServer server(String config) throws Exception {
    return new TestServer(tmp.getRoot(), 20, config);
  }

  @Test
  public void startWritesTheDefaultConfigAndStopUnloads() throws Exception {
    // With no config, the default groups add up to 15 + 5 = 20 slots, above the 3 max players,
    // hence the expected warning.
    TestServer server = new TestServer(tmp.getRoot(), 3, null);
    assertContains(server.run(), "No configuration found, creating default config file...",
        "Loaded slot group 'Default' with 15 slots.", "Loaded slot group 'VIP' with 5 slots.",
        "[WARNING] [SlotGroups] 20 slots configured, but server is set to 3 slots.",
        "SlotGroups v1.0 loaded.");
    assertTrue(new File(server.dataFolder, "config.yml").isFile());
    assertContains(server.run("stop"), "SlotGroups v1.0 unloaded.");
  }

  @Test
  public void loginTakesOwnSlotThenInheritedSlotThenIsRefused() throws Exception {
    TestServer server = server(CONFIG);
    server.run("perm vera slotgroups.group.vip", "perm vic slotgroups.group.vip",
        "perm val slotgroups.group.vip", "perm cid slotgroups.group.closed", "ban bad");
    // The bracketed count is for the group whose slot was taken: vera uses VIP's own slot, so VIP
    // 1/1.
    assertContains(server.run("login vera"), "Allowing vera in slot group 'VIP' to join. (VIP: 1/1)", "vera joined the game.");
    // VIP is full, so vic takes a slot of its child Default; the line still names VIP but counts
    // Default.
    assertContains(server.run("login vic"), "Allowing vic in slot group 'VIP' to join. (Default: 1/1)", "vic joined the game.");
    // VIP and its child are both full now, so val is refused with VIP's own message.
    assertContains(server.run("login val"), "val was refused: VIP is full");
    assertContains(server.run("login dora"), "dora was refused: Default is full");
    // Closed has 5 free slots but login: false, so cid is refused anyway.
    assertContains(server.run("login cid"), "cid was refused: Closed for now");
    assertContains(server.run("login bad"), "Ignoring player 'bad'", "bad was refused: You are banned from this server.");
    server.server.getPluginManager().registerEvents(new OtherPlugin(), null);
    // Quitting vic frees the Default slot first, so kim can only be refused by OtherPlugin.
    assertContains(server.run("quit vic", "login kim"), "Ignoring player 'kim'", "kim was refused: Not today");
  }

  @Test
  public void quitReleasesTheSlot() throws Exception {
    TestServer server = server(CONFIG);
    server.run("login dora");
    assertContains(server.run("quit dora"), "Player dora in slot group 'Default' quit. (Default: 0/1)");
    assertContains(server.run("login dan"), "dan joined the game.");
  }

  @Test
  public void listShowsEachGroupsUse() throws Exception {
    TestServer server = server(CONFIG);
    server.run("perm vera slotgroups.group.vip", "login vera");
    // 7 is 1 + 1 + 5; Closed's slots count even though it admits no one.
    assertContains(server.run("sg list"), "[SlotGroups] 1 of 7 slots used:", "[SlotGroups] Default: 0/1, VIP: 1/1, Closed: 0/5");
  }

  @Test
  public void reloadReadsTheEditedConfigAndReassignsOnlinePlayers() throws Exception {
    TestServer server = server(CONFIG);
    server.run("perm vera slotgroups.group.vip", "login vera", "login dora");
    // Closed is dropped and vip is renamed Gold: 5 slots is 3 + 2, with vera counted under Gold
    // and dora under Default.
    server.writeConfig("slots:\n  default: {name: Default, size: 3}\n  vip: {name: Gold, size: 2}\n");
    assertContains(server.run("sg reload"), "Loaded slot group 'Gold' with 2 slots.", "[SlotGroups] SlotGroups v1.0 reloaded.");
    assertContains(server.run("sg list"), "2 of 5 slots used:", "Default: 1/3, Gold: 1/2");
  }

  @Test
  public void lockdownRefusesLoginsUnlessTheGroupOverridesOrThePlayerMayPass() throws Exception {
    TestServer server = server("slots:\n  default: {name: Default, size: 5, message: Locked}\n"
        + "  vip: {name: VIP, size: 5, override: true}\n");
    // lena holds only the bypass node, so she belongs to Default, whose message Locked is what
    // dora gets.
    server.run("perm vera slotgroups.group.vip", "perm lena slotgroups.lockdown");
    assertContains(server.run("sg lockdown"), "The server is now in lockdown mode.");
    assertContains(server.run("login dora"), "dora was refused: Locked");
    // vera passes because VIP has override: true; lena passes because of slotgroups.lockdown.
    assertContains(server.run("login vera", "login lena"), "vera joined the game.", "lena joined the game.");
    assertContains(server.run("sg unlock"), "The server is now unlocked.");
    assertContains(server.run("login dora"), "dora joined the game.");
  }

  @Test
  public void userSetRemoveAndInfo() throws Exception {
    TestServer server = server(CONFIG);
    server.run("perm vera slotgroups.group.vip", "perm vic slotgroups.group.vip", "login vera", "login vic");
    assertContains(server.run("sguser info vic"), "vic is a member of slot group 'VIP'",
        "vic is currently using an inherited slot from slot group 'Default'");
    // vic already fills a Default slot, so moving him there drops the inherited mark without
    // changing any count.
    assertContains(server.run("sguser set vic default"), "Set 'vic' to be in slot group 'Default'.");
    String info = server.run("sguser info vic");
    assertContains(info, "vic is a member of slot group 'Default'");
    assertFalse(info.contains("inherited"));
    assertContains(server.run("sg list"), "Default: 1/1, VIP: 1/1");
    assertContains(server.run("sguser remove vera vip"), "Removed 'vera' from slot group 'VIP'.");
    // With VIP removed, vera falls back to Default while online, so Default shows 2/1 instead of
    // anyone being kicked.
    assertContains(server.run("sguser info vera", "sg list"), "vera is a member of slot group 'Default'", "Default: 2/1, VIP: 0/1");
    assertContains(server.run("quit vera"), "(Default: 1/1)");
  }

  @Test
  public void errorReplies() throws Exception {
    TestServer server = server(CONFIG);
    server.run("login dora");
    assertContains(server.run("sg"), "[SlotGroups] /slotgroups <list|reload|version|lockdown|unlock>");
    assertContains(server.run("sg Reload"), "[SlotGroups] Invalid operation.");
    assertContains(server.run("sguser"), "[SlotGroups] /slotgroupsuser <set|remove|info> <user> [slotgroup]");
    assertContains(server.run("sguser drop"), "[SlotGroups] Invalid operation.", "/sguser <set|remove|info> <user> [slotgroup]");
    assertContains(server.run("sguser info ghost"), "Cannot find that the user 'ghost'.");
    assertContains(server.run("sguser set dora Gold"), "Cannot find slot group 'Gold'.");
    // A player's messages are prefixed with the name; in ChatColor, section-sign codes 5, 6 and f
    // are DARK_PURPLE, GOLD and WHITE.
    assertContains(server.run("as dora sg list"), "dora: \u00A75[\u00A76SlotGroups\u00A75]\u00A7f I'm sorry, but you lack access to that command.");
  }

  @Test
  public void versionReportsTheUpdateCheck() throws Exception {
    TestServer server = server(CONFIG);
    File list = tmp.newFile("files.json");
    try {
      // updater.url is still unset here, so the Updater reports FAIL_LIST.
      assertContains(server.run("sg version"), "SlotGroups 1.0 slot reservation plugin.", "Version check failed");
      System.setProperty("updater.url", list.toURI().toString());
      Files.writeString(list.toPath(), "[{\"name\": \"SlotGroups v1.0\"}, {\"name\": \"SlotGroups v1.1\"}]");
      // The newest entry is the last one: v1.1 without its v is 1.1, which differs from 1.0.
      assertContains(server.run("sg version"), "New version available! SlotGroups v1.1");
      Files.writeString(list.toPath(), "[{\"name\": \"SlotGroups v1.0\"}]");
      assertContains(server.run("sg version"), "Plugin up to date!");
      // A player without permissions still gets the version line, but no check result.
      String player = server.run("login dora", "as dora sg version");
      assertContains(player, "SlotGroups 1.0 slot reservation plugin.");
      assertFalse(player.contains("up to date") || player.contains("lack access"));
    } finally {
      System.clearProperty("updater.url");
    }
  }
}
