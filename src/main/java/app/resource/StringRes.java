/*
 * Maps string names to int ids. Fields initialized inline are compile-time constants copied into
 * callers, while the blank finals get their numbers in the static initializer and are read at run
 * time.
 */
package app.resource;

/**
 * String resource ids.
 */
public final class StringRes {
    public static final int abc_action_bar_home_description = 2131689493;

    /**
     * Set to 2131689494 in the static block, between the inline home description at 2131689493 and
     * the overflow description at 2131689495.
     */
    public static final int abc_action_bar_up_description;

    public static final int abc_action_menu_overflow_description = 2131689495;

    public static final int abc_action_mode_done = 2131689496;

    public static final int abc_activity_chooser_view_see_all;

    public static final int abc_activitychooserview_choose_application;

    public static final int abc_capital_off = 2131689499;

    public static final int abc_capital_on = 2131689500;

    /**
     * The ten shortcut label fields take 2131689501 through 2131689510 in the static block,
     * filling the gap between abc_capital_on at 2131689500 and abc_search_hint at 2131689511.
     */
    public static final int abc_menu_alt_shortcut_label;

    public static final int abc_menu_ctrl_shortcut_label;

    public static final int abc_menu_delete_shortcut_label;

    public static final int abc_menu_enter_shortcut_label;

    public static final int abc_menu_function_shortcut_label;

    public static final int abc_menu_meta_shortcut_label;

    public static final int abc_menu_shift_shortcut_label;

    public static final int abc_menu_space_shortcut_label;

    public static final int abc_menu_sym_shortcut_label;

    public static final int abc_prepend_shortcut_label;

    public static final int abc_search_hint = 2131689511;

    public static final int abc_searchview_description_clear = 2131689512;

    public static final int abc_searchview_description_query = 2131689513;

    public static final int abc_searchview_description_search;

    public static final int abc_searchview_description_submit = 2131689515;

    public static final int abc_searchview_description_voice = 2131689516;

    public static final int abc_shareactionprovider_share_with;

    public static final int abc_shareactionprovider_share_with_application;

    public static final int abc_toolbar_collapse_description = 2131689519;

    /**
     * Jumps from 2131689519 to 2131689709, so the values in between are not defined in this class.
     */
    public static final int search_menu_title = 2131689709;

    public static final int status_bar_notification_info_overflow = 2131689713;

    static {
        // Assigns each blank final once; since these are not constant variables, code that
        // branches on them cannot use them as switch case labels and must compare them in ordinary
        // conditions instead.
        abc_action_bar_up_description = 2131689494;
        abc_activity_chooser_view_see_all = 2131689497;
        abc_activitychooserview_choose_application = 2131689498;
        abc_menu_alt_shortcut_label = 2131689501;
        abc_menu_ctrl_shortcut_label = 2131689502;
        abc_menu_delete_shortcut_label = 2131689503;
        abc_menu_enter_shortcut_label = 2131689504;
        abc_menu_function_shortcut_label = 2131689505;
        abc_menu_meta_shortcut_label = 2131689506;
        abc_menu_shift_shortcut_label = 2131689507;
        abc_menu_space_shortcut_label = 2131689508;
        abc_menu_sym_shortcut_label = 2131689509;
        abc_prepend_shortcut_label = 2131689510;
        abc_searchview_description_search = 2131689514;
        abc_shareactionprovider_share_with = 2131689517;
        abc_shareactionprovider_share_with_application = 2131689518;
    }
}
