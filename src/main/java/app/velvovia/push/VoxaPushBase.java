package app.velvovia.push;

/**
 * Abstract class with no members that declares nothing and holds no state.
 */
public abstract class VoxaPushBase {
}
