/*
 * Bundles the active audio route, the requested route and the list of available routes as one
 * immutable-reference value that can be compared by content. The constructor keeps the given list
 * reference as is, so later changes to that list show through getAvailable() and also affect
 * equals and hashCode.
 */
package app.velvovia.shell;

import java.util.List;
import java.util.Objects;

/** The audio route in effect, the one asked for, and those available; equal by value. */
public final class RouteState {
    private final String route;
    private final String requested;
    private final List<String> available;

    public RouteState(String route, String requested, List<String> available) {
        this.route = route;
        this.requested = requested;
        this.available = available;
    }

    public String getRoute() { return route; }

    public String getRequested() { return requested; }

    public List<String> getAvailable() { return available; }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false. The class is final, so a
        // subclass cannot make the comparison asymmetric.
        if (!(other instanceof RouteState)) return false;
        RouteState o = (RouteState) other;
        // List equality depends on element order, so the same routes listed in a different order
        // are not equal.
        return route.equals(o.route) && requested.equals(o.requested) && available.equals(o.available);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal states always produce the
        // same hash.
        return Objects.hash(route, requested, available);
    }
}
