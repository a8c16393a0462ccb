package eu.elderex.launcher;

/**
 * Raw resource ids. Each is opened as a stream through Resources.openRawResource.
 */
public abstract class R$raw {
    public static int license_apache_2 = 0x7f0e0000;
    public static int license_gpl_3 = 0x7f0e0001;
    public static int license_mit = 0x7f0e0002;
    public static int license_ofl = 0x7f0e0003;
}
