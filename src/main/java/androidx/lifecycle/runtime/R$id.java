package androidx.lifecycle.runtime;

/**
 * Android resource id holder. The field is a mutable static int, not a constant, so it can't be a
 * switch case label; always refer to it by name rather than copying the number.
 */
public abstract class R$id {
    public static int view_tree_lifecycle_owner = 0x7f0900cd;
}
