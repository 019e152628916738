/*
 * Maps layout names to int ids in the same two forms as the drawable ids. Constants set in the
 * declaration are copied into callers at compile time, while blank finals filled in by the static
 * initializer are read at run time, after the class is initialized.
 */
package app.resource;

/**
 * Layout resource ids.
 */
public final class LayoutRes {
    public static final int abc_action_bar_title_item;

    /**
     * Inline 2131427329 lies between the block-assigned abc_action_bar_title_item at 2131427328
     * and abc_action_menu_item_layout at 2131427330.
     */
    public static final int abc_action_bar_up_container = 2131427329;

    public static final int abc_action_menu_item_layout;

    public static final int abc_action_menu_layout;

    public static final int abc_action_mode_bar = 2131427332;

    public static final int abc_action_mode_close_item_material;

    public static final int abc_activity_chooser_view;

    public static final int abc_activity_chooser_view_list_item;

    public static final int abc_alert_dialog_button_bar_material = 2131427336;

    public static final int abc_alert_dialog_material = 2131427337;

    public static final int abc_alert_dialog_title_material = 2131427338;

    public static final int abc_cascading_menu_item_layout;

    public static final int abc_dialog_title_material;

    public static final int abc_expanded_menu_layout;

    public static final int abc_list_menu_item_checkbox;

    public static final int abc_list_menu_item_icon;

    public static final int abc_list_menu_item_layout;

    public static final int abc_list_menu_item_radio;

    public static final int abc_popup_menu_header_item_layout;

    public static final int abc_popup_menu_item_layout;

    public static final int abc_screen_content_include = 2131427348;

    public static final int abc_screen_simple;

    public static final int abc_screen_simple_overlay_action_mode;

    public static final int abc_screen_toolbar;

    public static final int abc_search_dropdown_item_icons_2line;

    public static final int abc_search_view;

    public static final int abc_select_dialog_material = 2131427354;

    public static final int abc_tooltip;

    /**
     * The abc layouts end at abc_tooltip, 2131427355, and this id jumps to 2131427359.
     */
    public static final int custom_dialog = 2131427359;

    /**
     * From here the ids jump in steps, for example from 2131427418 to 2131427425, so the numbers
     * in between are not defined in this class.
     */
    public static final int notification_action = 2131427417;

    public static final int notification_action_tombstone = 2131427418;

    public static final int notification_template_custom_big = 2131427425;

    public static final int notification_template_icon_group = 2131427426;

    public static final int notification_template_part_chronometer = 2131427430;

    public static final int notification_template_part_time = 2131427431;

    public static final int select_dialog_item_material = 2131427448;

    public static final int select_dialog_multichoice_material = 2131427449;

    public static final int select_dialog_singlechoice_material = 2131427450;

    /**
     * Blank final with the highest value in the class, 2131427451, one above
     * select_dialog_singlechoice_material at 2131427450.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Each blank final is assigned once here, in ascending order; a field added above without
        // a value must get exactly one line here, or the class will not compile.
        abc_action_bar_title_item = 2131427328;
        abc_action_menu_item_layout = 2131427330;
        abc_action_menu_layout = 2131427331;
        abc_action_mode_close_item_material = 2131427333;
        abc_activity_chooser_view = 2131427334;
        abc_activity_chooser_view_list_item = 2131427335;
        abc_cascading_menu_item_layout = 2131427339;
        abc_dialog_title_material = 2131427340;
        abc_expanded_menu_layout = 2131427341;
        abc_list_menu_item_checkbox = 2131427342;
        abc_list_menu_item_icon = 2131427343;
        abc_list_menu_item_layout = 2131427344;
        abc_list_menu_item_radio = 2131427345;
        abc_popup_menu_header_item_layout = 2131427346;
        abc_popup_menu_item_layout = 2131427347;
        abc_screen_simple = 2131427349;
        abc_screen_simple_overlay_action_mode = 2131427350;
        abc_screen_toolbar = 2131427351;
        abc_search_dropdown_item_icons_2line = 2131427352;
        abc_search_view = 2131427353;
        abc_tooltip = 2131427355;
        support_simple_spinner_dropdown_item = 2131427451;
    }
}
