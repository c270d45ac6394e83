/*
 * Holds a requested route name, starting as auto like CallAudioKt.ROUTE_AUTO.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class RouteArgs {
    private String route = "auto";
    public String getRoute() { return route; }
    public void setRoute(String v) { this.route = v; }
}
