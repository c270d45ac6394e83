/*
 * Holds notification preferences for a command: the dm, groups and servers flags, plus call
 * ringing and call vibration. Every flag starts true, so a new instance enables everything until a
 * setter turns a flag off.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class NotifyPrefsArgs {
    private boolean dm = true;
    private boolean groups = true;
    private boolean servers = true;
    private boolean callRing = true;
    private boolean callVibrate = true;
    public boolean getDm() { return dm; }
    public void setDm(boolean v) { dm = v; }
    public boolean getGroups() { return groups; }
    public void setGroups(boolean v) { groups = v; }
    public boolean getServers() { return servers; }
    public void setServers(boolean v) { servers = v; }
    public boolean getCallRing() { return callRing; }
    public void setCallRing(boolean v) { callRing = v; }
    public boolean getCallVibrate() { return callVibrate; }
    public void setCallVibrate(boolean v) { callVibrate = v; }
}
