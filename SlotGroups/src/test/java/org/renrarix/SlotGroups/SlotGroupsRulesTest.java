/*
 * Tests the slot rules behind the jobs: which group a player falls in, how full groups hand over
 * to child groups, what limits capacity, and what a broken config does. Each test runs its own
 * TestServer in a fresh folder.
 */
package org.renrarix.SlotGroups;

import static org.junit.Assert.assertFalse;
import static org.renrarix.SlotGroups.SlotGroupsJobsTest.CONFIG;
import static org.renrarix.SlotGroups.SlotGroupsJobsTest.assertContains;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: group choice, child slots, capacity and broken configs. */
public class SlotGroupsRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aPlayerInSeveralGroupsBelongsToTheLastConfigured() throws Exception {
    TestServer server = new TestServer(tmp.getRoot(), 20, CONFIG);
    server.run("perm cid slotgroups.group.vip", "perm cid slotgroups.group.closed");
    // Closed comes after VIP in CONFIG, so cid counts as Closed and gets its login: false refusal.
    assertContains(server.run("login cid"), "cid was refused: Closed for now");
  }

  @Test
  public void aFullChildHandsOnToItsOwnChildrenAndAZeroSizeGroupIsAlwaysFull() throws Exception {
    TestServer server = new TestServer(tmp.getRoot(), 20, "slots:\n  default: {name: Default, size: 1}\n"
        + "  mid: {name: Mid, size: 0, children: [Default]}\n  top: {name: Top, size: 1, children: [Mid]}\n");
    server.run("perm ann slotgroups.group.top", "perm bo slotgroups.group.top", "perm mo slotgroups.group.mid");
    // bo finds Top full and Mid full at size 0, then lands in Mid's child Default, two steps down.
    assertContains(server.run("login ann", "login bo"), "(Top: 1/1)", "Allowing bo in slot group 'Top' to join. (Default: 1/1)");
    assertContains(server.run("login mo"), "mo was refused: This server is full!");
  }

  @Test
  public void slotGroupsAloneDecideCapacity() throws Exception {
    TestServer server = new TestServer(tmp.getRoot(), 1, CONFIG);
    server.run("perm vera slotgroups.group.vip");
    assertContains(server.run("login dora", "login vera"), "dora joined the game.", "vera joined the game.");
  }

  @Test
  public void reloadKicksPlayersLeftWithoutASlotAndReassignsTheRest() throws Exception {
    TestServer server = new TestServer(tmp.getRoot(), 20, "slots:\n  default: {name: Default, size: 2}\n  vip: {name: VIP, size: 1}\n");
    server.run("perm vera slotgroups.group.vip", "login dora", "login dan", "login vera");
    server.writeConfig("slots:\n  default: {name: Default, size: 1}\n  vip: {name: VIP, size: 1}\n");
    // Default shrinks from 2 slots to 1 while holding dora and dan; dan is the one expected to go.
    assertContains(server.run("sg reload"), "dan was kicked: Your slot has been removed by a configuration change, please rejoin!");
    assertContains(server.run("sg list"), "Default: 1/1, VIP: 1/1");
  }

  @Test
  public void aConfigWithoutSlotsDisablesThePlugin() throws Exception {
    TestServer server = new TestServer(tmp.getRoot(), 20, "groups: {}\n");
    assertContains(server.run(), "[SEVERE] [SlotGroups] Problem loading slots or no slots configured... Disabling.");
    String login = server.run("login dora");
    assertContains(login, "dora joined the game.");
    assertFalse(login.contains("Allowing"));
  }
}
