package eu.elderex.launcher;

/**
 * String resource ids, not the strings themselves. Resolve each with getString on a Context or
 * Resources so the text follows the current locale. The fields are mutable ints, not constants, so
 * they can't be switch case labels, and their numbers can shift when strings are added or removed.
 * Persist or compare the field name, never the number.
 */
public abstract class R$string {
    /**
     * Holds an id. Comparing it with displayed text or concatenating it into a message shows the
     * number, not the label.
     */
    public static int action_apply = 0x7f0f001b;
    public static int action_call = 0x7f0f001c;
    public static int action_cancel = 0x7f0f001d;
    public static int action_clear = 0x7f0f001e;
    public static int action_save = 0x7f0f0020;
    public static int action_show = 0x7f0f0021;
    public static int action_web_search = 0x7f0f0022;
    public static int apache_license_name = 0x7f0f0026;
    public static int app_action_customise = 0x7f0f0027;
    public static int app_action_force_close = 0x7f0f0028;
    public static int app_action_force_close_permission = 0x7f0f0029;
    public static int app_action_info = 0x7f0f002a;
    public static int app_action_uninstall = 0x7f0f002b;
    public static int app_customise_icon = 0x7f0f002c;
    public static int app_customise_name = 0x7f0f002d;
    public static int app_customise_original = 0x7f0f002e;
    public static int app_customise_search_icons = 0x7f0f002f;
    public static int app_menu_actions = 0x7f0f0030;
    public static int app_menu_visibility = 0x7f0f0031;
    /**
     * Only the id is held here; the visible name comes from getString at runtime.
     */
    public static int app_name = 0x7f0f0032;
    public static int app_picker_search = 0x7f0f0033;
    public static int app_visibility_all = 0x7f0f0034;
    public static int app_visibility_hidden = 0x7f0f0035;
    public static int app_visibility_search_only = 0x7f0f0036;
    public static int appearance_accent = 0x7f0f0037;
    public static int appearance_accent_custom = 0x7f0f0038;
    public static int appearance_background_glow = 0x7f0f0039;
    public static int appearance_background_ncskbg = 0x7f0f003a;
    public static int appearance_background_wallpaper = 0x7f0f003b;
    public static int appearance_font = 0x7f0f003c;
    public static int appearance_home_background = 0x7f0f003d;
    public static int appearance_theme = 0x7f0f003e;
    public static int appearance_theme_dark = 0x7f0f003f;
    public static int appearance_theme_light = 0x7f0f0040;
    public static int appearance_theme_system = 0x7f0f0041;
    public static int appearance_widget_panels = 0x7f0f0042;
    public static int backup_complete = 0x7f0f0045;
    public static int close = 0x7f0f004d;
    public static int condition_clear = 0x7f0f0050;
    public static int condition_drizzle = 0x7f0f0051;
    public static int condition_fog = 0x7f0f0052;
    public static int condition_hail = 0x7f0f0053;
    public static int condition_haze = 0x7f0f0054;
    public static int condition_heavy_rain = 0x7f0f0055;
    public static int condition_overcast = 0x7f0f0056;
    public static int condition_partly_cloudy = 0x7f0f0057;
    public static int condition_rain = 0x7f0f0058;
    public static int condition_sleet = 0x7f0f0059;
    public static int condition_snow = 0x7f0f005a;
    public static int condition_thunderstorm = 0x7f0f005b;
    public static int condition_unknown = 0x7f0f005c;
    public static int condition_wind = 0x7f0f005d;
    public static int gesture_action_category_apps = 0x7f0f0065;
    public static int gesture_action_category_launcher = 0x7f0f0066;
    public static int gesture_action_category_system = 0x7f0f0067;
    public static int gesture_action_feed = 0x7f0f0068;
    public static int gesture_action_launch_app = 0x7f0f0069;
    public static int gesture_action_launch_select_app = 0x7f0f006a;
    public static int gesture_action_lock_screen = 0x7f0f006b;
    public static int gesture_action_none = 0x7f0f006c;
    public static int gesture_action_notifications = 0x7f0f006d;
    public static int gesture_action_notifications_or_quick_settings = 0x7f0f006e;
    public static int gesture_action_open_search = 0x7f0f006f;
    public static int gesture_action_power_menu = 0x7f0f0070;
    public static int gesture_action_quick_settings = 0x7f0f0071;
    public static int gesture_action_recents = 0x7f0f0072;
    public static int gpl3_name = 0x7f0f0073;
    public static int hidden_everywhere = 0x7f0f0075;
    public static int hidden_nothing = 0x7f0f0076;
    public static int hidden_nothing_summary = 0x7f0f0077;
    public static int hidden_search_only = 0x7f0f0078;
    public static int home_all_day = 0x7f0f0079;
    public static int home_background = 0x7f0f007a;
    public static int home_background_summary = 0x7f0f007b;
    public static int home_hide_navigation_bar = 0x7f0f007d;
    public static int home_hide_status_bar = 0x7f0f007e;
    public static int home_media_access = 0x7f0f007f;
    public static int home_media_access_granted = 0x7f0f0080;
    public static int home_media_access_needed = 0x7f0f0081;
    public static int home_no_events_today = 0x7f0f0082;
    public static int home_now_playing = 0x7f0f0083;
    public static int home_snap_top = 0x7f0f0084;
    public static int home_today = 0x7f0f0085;
    public static int home_weather_provider = 0x7f0f0086;
    public static int missing_permission_accessibility_gesture_settings = 0x7f0f00e1;
    public static int mit_license_name = 0x7f0f00e2;
    public static int open_font_license_name = 0x7f0f00e5;
    public static int preference_about_license = 0x7f0f00e6;
    public static int preference_about_license_summary = 0x7f0f00e7;
    public static int preference_about_report_issue = 0x7f0f00e8;
    public static int preference_about_source_code = 0x7f0f00e9;
    /**
     * The link text is looked up with getString like any other string; this field is only its id.
     */
    public static int preference_about_source_code_link = 0x7f0f00ea;
    public static int preference_about_version = 0x7f0f00eb;
    public static int preference_backup = 0x7f0f00ec;
    public static int preference_backup_summary = 0x7f0f00ed;
    public static int preference_category_licenses = 0x7f0f00ee;
    public static int preference_gesture_double_tap = 0x7f0f00ef;
    public static int preference_gesture_home_button = 0x7f0f00f0;
    public static int preference_gesture_long_press = 0x7f0f00f1;
    public static int preference_gesture_swipe_down = 0x7f0f00f2;
    public static int preference_gesture_swipe_left = 0x7f0f00f3;
    public static int preference_gesture_swipe_right = 0x7f0f00f4;
    public static int preference_gesture_swipe_up = 0x7f0f00f5;
    public static int preference_restore = 0x7f0f00f6;
    public static int preference_restore_summary = 0x7f0f00f7;
    /**
     * Holds the id of the string, not the address. Read the address with getString before building
     * an intent from it.
     */
    public static int project_source_url = 0x7f0f00f8;
    /**
     * Same as the source address: resolve it with getString first.
     */
    public static int project_support_url = 0x7f0f00f9;
    public static int restore_complete = 0x7f0f00fc;
    /**
     * The message id is kept apart from the invalid and incompatible ones, so callers choose among
     * the three by id.
     */
    public static int restore_different_minor_version = 0x7f0f00fd;
    public static int restore_incompatible_file = 0x7f0f00fe;
    public static int restore_invalid_file = 0x7f0f00ff;
    public static int restore_meta = 0x7f0f0100;
    public static int search_bar_placeholder = 0x7f0f0101;
    public static int search_launch_on_enter = 0x7f0f0104;
    public static int search_launch_on_enter_summary = 0x7f0f0105;
    public static int search_open_keyboard = 0x7f0f0107;
    public static int search_open_keyboard_summary = 0x7f0f0108;
    public static int search_web_url_summary = 0x7f0f010c;
    public static int section_actions = 0x7f0f010d;
    public static int section_apps = 0x7f0f010e;
    public static int section_calculator = 0x7f0f010f;
    public static int section_calendar = 0x7f0f0110;
    public static int section_contacts = 0x7f0f0111;
    public static int section_convert = 0x7f0f0112;
    public static int section_web = 0x7f0f0113;
    public static int section_wikipedia = 0x7f0f0114;
    public static int settings = 0x7f0f0116;
    public static int settings_appearance = 0x7f0f0117;
    public static int settings_backup_summary = 0x7f0f0118;
    public static int settings_gestures_summary = 0x7f0f0119;
    public static int settings_hidden_apps = 0x7f0f011a;
    public static int settings_hidden_apps_summary = 0x7f0f011b;
    public static int settings_page_about = 0x7f0f011c;
    public static int settings_page_backup = 0x7f0f011d;
    public static int settings_page_gestures = 0x7f0f011e;
    public static int settings_page_homescreen = 0x7f0f011f;
    public static int settings_page_search = 0x7f0f0120;
    public static int wallpaper = 0x7f0f012c;
    /**
     * Provider labels are stored as ids. Storing the id as a setting would tie saved data to a
     * number that can change, so persist another key instead.
     */
    public static int weather_provider_breezy = 0x7f0f012d;
    public static int weather_provider_openmeteo = 0x7f0f012e;
}
