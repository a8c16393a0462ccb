package eu.elderex.launcher;

/**
 * Drawable resource ids for this package, all sharing the 0x7f app prefix. The fields are plain
 * mutable ints, not compile-time constants, so they can't appear in switch case labels or
 * annotations. Pass the field itself to the resource APIs; never store the numeric value in
 * preferences or backups, because the number can move when drawables are added or removed, while
 * the field name stays stable.
 */
public abstract class R$drawable {
    public static int android_24px = 0x7f070057;
    public static int calculate_24px = 0x7f070060;
    public static int call_24px = 0x7f070061;
    public static int check_24px = 0x7f070062;
    public static int check_circle_48px = 0x7f070063;
    public static int chevron_right_24px = 0x7f070065;
    public static int circle_24px = 0x7f070066;
    public static int close_24px = 0x7f070067;
    public static int cloud_20px = 0x7f070068;
    public static int dark_mode_24px_filled = 0x7f07006a;
    public static int delete_24px = 0x7f07006b;
    public static int description_24px = 0x7f07006c;
    public static int error_48px = 0x7f07006d;
    public static int event_24px = 0x7f07006e;
    public static int folder_zip_24px = 0x7f070070;
    public static int gesture_24px = 0x7f070071;
    public static int home_24px = 0x7f070072;
    public static int image_search_24px = 0x7f07007b;
    public static int info_24px = 0x7f07007c;
    public static int keyboard_24px = 0x7f07007d;
    public static int keyboard_arrow_down_24px = 0x7f07007e;
    public static int keyboard_arrow_up_24px = 0x7f07007f;
    public static int lock_24px = 0x7f070080;
    public static int logo_ncsk_dark = 0x7f070081;
    public static int logo_ncsk_light = 0x7f070082;
    public static int mc_pause = 0x7f070083;
    public static int mc_play = 0x7f070084;
    public static int mc_skip_next = 0x7f070085;
    public static int mc_skip_previous = 0x7f070086;
    public static int mc_weather_cloud = 0x7f070087;
    public static int mc_weather_cloud_moon = 0x7f070088;
    public static int mc_weather_cloud_sun = 0x7f070089;
    public static int mc_weather_fog = 0x7f07008a;
    public static int mc_weather_hail = 0x7f07008b;
    public static int mc_weather_haze = 0x7f07008c;
    public static int mc_weather_heavy_rain = 0x7f07008d;
    public static int mc_weather_moon = 0x7f07008e;
    public static int mc_weather_rain = 0x7f07008f;
    public static int mc_weather_sleet = 0x7f070090;
    public static int mc_weather_snow = 0x7f070091;
    public static int mc_weather_sun = 0x7f070092;
    public static int mc_weather_thunder = 0x7f070093;
    public static int mc_weather_unknown = 0x7f070094;
    public static int mc_weather_wind = 0x7f070095;
    public static int music_note_24px = 0x7f070098;
    public static int ncsk_noise = 0x7f070099;
    public static int open_in_new_20px = 0x7f0700a7;
    public static int palette_24px = 0x7f0700a8;
    public static int public_24px = 0x7f0700aa;
    public static int search_24px = 0x7f0700ab;
    public static int settings_24px = 0x7f0700ac;
    public static int settings_backup_restore_24px = 0x7f0700ad;
    public static int straighten_24px = 0x7f0700ae;
    public static int swipe_down_alt_24px = 0x7f0700af;
    public static int swipe_left_alt_24px = 0x7f0700b0;
    public static int swipe_right_alt_24px = 0x7f0700b1;
    public static int swipe_up_alt_24px = 0x7f0700b2;
    public static int tune_24px = 0x7f0700b6;
    public static int visibility_24px = 0x7f0700b7;
    public static int visibility_off_24px = 0x7f0700b8;
    public static int wallpaper_24px = 0x7f0700b9;
    public static int warning_24px = 0x7f0700ba;
}
