/*
 * Holds the rectangles for an exclusion command; starts as an empty array rather than null.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ExclusionArgs {
    private ExclusionRectArg[] rects = new ExclusionRectArg[0];
    public ExclusionRectArg[] getRects() { return rects; }
    public void setRects(ExclusionRectArg[] v) { this.rects = v; }
}
