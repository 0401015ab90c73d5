/*
 * Represents one slot group: a capacity, a running count of players charged to it, and its login,
 * override, permission, denial message and child group settings. Callers move the count with
 * incOnline and decOnline, and isFull compares that count with the capacity.
 */
package org.renrarix.SlotGroups;

public class SlotGroup {
  private int online = 0;
  private boolean login = true;
  private boolean override = false;
  private String[] children = null;
  private String name = "None";
  private int size = 0;
  private String message = "The server is full!";
  private String perm = "none";

  public SlotGroup() {
  }

  protected String getName() {
    return name;
  }

  protected void setName(String name) {
    this.name = name;
  }

  protected int getSize() {
    return size;
  }

  /**
   * Sizes of zero or less are ignored, so an unset size stays 0 and such a group reports full at
   * any count.
   */
  protected void setSize(int size) {
    if (size > 0)
      this.size = size;
  }

  protected String getMessage() {
    return message;
  }

  protected void setMessage(String message) {
    this.message = message;
  }

  protected String getPerm() {
    return perm;
  }

  protected void setPerm(String perm) {
    this.perm = perm;
  }

  protected boolean getOverride() {
    return override;
  }

  protected void setOverride(boolean bool) {
    this.override = bool;
  }

  protected boolean getLogin() {
    return login;
  }

  protected void setLogin(boolean login) {
    this.login = login;
  }

  protected String[] getChildren() {
    return children;
  }

  /**
   * Only a negative index yields null; an index past the end, or a null children array, throws.
   */
  protected String getChild(int i) {
    if (i >= 0)
      return children[i];
    return null;
  }

  protected void setChildren(String[] children) {
    this.children = children;
  }

  protected int getOnline() {
    return online;
  }

  /**
   * Values outside 0 to 100 are ignored, and the current count is kept.
   */
  protected void setOnline(int online) {
    if (online >= 0 && online <= 100)
      this.online = online;
  }

  protected void incOnline() {
    this.online = this.online + 1;
  }

  /**
   * Clamps at zero, so an extra decrement leaves the count at 0 rather than negative.
   */
  protected void decOnline() {
    this.online = this.online - 1;
    if (this.online < 0)
      this.online = 0;
  }

  /**
   * Full once the count reaches capacity: online 3 with size 3 is full, and online 2 with size 3
   * is not.
   */
  protected boolean isFull() {
    if (this.getOnline() >= this.getSize())
      return true;
    else
      return false;
  }
}
