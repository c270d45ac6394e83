/*
 * Has no members; the private constructor prevents any instance.
 */
package app.velvovia.shell;

public final class ResourceIds {
    private ResourceIds() {}
}
