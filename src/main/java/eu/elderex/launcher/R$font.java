package eu.elderex.launcher;

/**
 * Font resource id. Pass it to the resource font loader rather than using the number directly.
 */
public abstract class R$font {
    public static int outfit = 0x7f080000;
}
