package eu.elderex.launcher;

/**
 * Animation resource ids. The fields are not final, so refer to them by name and never assign
 * them.
 */
public abstract class R$anim {
    public static int app_open_enter = 0x7f01000c;
    public static int stay = 0x7f01001a;
}
