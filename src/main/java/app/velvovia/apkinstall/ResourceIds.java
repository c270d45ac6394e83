/*
 * Class with only a private constructor, so nothing can instantiate it.
 */
package app.velvovia.apkinstall;

public final class ResourceIds {
    private ResourceIds() {}
}
