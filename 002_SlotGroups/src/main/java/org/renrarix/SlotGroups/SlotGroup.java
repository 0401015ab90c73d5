/*
 * Holds one slot group's settings and a live count of its online players. The config loader fills
 * each field through the setters. Login and quit handling reads the login, override and permission
 * values and moves the count with incOnline and decOnline, and isFull compares the count with the
 * group's size.
 */
package org.renrarix.SlotGroups;

public class SlotGroup {
    // Some defaults
    private int     online   = 0;
    private boolean login    = true;
    private boolean override = false;
    private String[] children = null;
    private String  name     = "None";
    private int     size     = 0;
    private String  message  = "The server is full!";
    private String  perm     = "none";
    
    public void SlotGroup() {}
    
    protected String getName() { return name; }
    protected void setName(String name) { this.name = name; }
    
    protected int getSize() { return size; }
    /**
     * Values outside 0 to 100 are ignored, so a size of -1 or 150 keeps the previous size (0 by
     * default), and a group with size 0 reports full at once.
     */
    protected void setSize(int size) { if (size <= 100 && size >= 0) this.size = size; }
    
    protected String getMessage() { return message; }
    protected void setMessage(String message) { this.message = message; }
   
    protected String getPerm() { return perm; }
    protected void setPerm(String perm) { this.perm = perm; }
    
    protected boolean getOverride() { return override; }
    protected void setOverride(boolean bool) { override = bool; }
    
    protected boolean getLogin() { return login; }
    protected void setLogin(boolean login) { this.login = login; }
    
    protected String[] getChildren() { return children; }
    protected String getChild(int i) { if (i >= 0) return children[i]; else return null; }
    protected void setChildren(String[] children) { this.children = children; }
    
    protected int getOnline() { return online; }
    protected void setOnline(int online) { if (online >= 0 && online <= 100) this.online = online; }
    /**
     * Unlike setOnline, this has no upper bound, so the count can pass both size and 100.
     */
    protected void incOnline() { online++; }
    protected void decOnline() { online--; if (online < 0) online = 0; }
    
    protected boolean isFull() { if (this.getOnline() >= this.getSize()) return true; else return false; }
}
