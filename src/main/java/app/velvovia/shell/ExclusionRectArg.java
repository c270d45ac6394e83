/*
 * Holds one rectangle's position and size as four doubles passed to a plugin command. Each field
 * reads 0.0 until its setter is called, and nothing checks sign or range.
 */
package app.velvovia.shell;
import app.tauri.annotation.InvokeArg;
/**
 * One rectangle in CSS pixels.
 */
@InvokeArg
public final class ExclusionRectArg {
    private double x, y, width, height;
    public double getX() { return x; } public void setX(double v) { this.x = v; }
    public double getY() { return y; } public void setY(double v) { this.y = v; }
    public double getWidth() { return width; } public void setWidth(double v) { this.width = v; }
    public double getHeight() { return height; } public void setHeight(double v) { this.height = v; }
}
