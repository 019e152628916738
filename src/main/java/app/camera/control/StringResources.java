/*
 * Holds named int constants that identify string resources, one per field, and no state or logic.
 * Because each field is static final with a constant initializer, the Java compiler copies its
 * value into every class that reads it, so a changed value only reaches those classes once they
 * are recompiled.
 */
package app.camera.control;

/**
 * String resource ids.
 */
public final class StringResources {
    /**
     * Names are laid out in ASCII sort order and the values rise strictly with them, so no two
     * fields share an id; a new constant should keep both properties, since a duplicate value
     * would make two names resolve to the same resource.
     */
    public static final int abc_action_bar_home_description = 2131689493;
    /**
     * From abc_action_bar_home_description to abc_toolbar_collapse_description each value is
     * exactly one more than the line before, for example 2131689493 then 2131689494.
     */
    public static final int abc_action_bar_up_description = 2131689494;
    public static final int abc_action_menu_overflow_description = 2131689495;
    public static final int abc_action_mode_done = 2131689496;
    public static final int abc_activity_chooser_view_see_all = 2131689497;
    public static final int abc_activitychooserview_choose_application = 2131689498;
    public static final int abc_capital_off = 2131689499;
    public static final int abc_capital_on = 2131689500;
    public static final int abc_menu_alt_shortcut_label = 2131689501;
    public static final int abc_menu_ctrl_shortcut_label = 2131689502;
    public static final int abc_menu_delete_shortcut_label = 2131689503;
    public static final int abc_menu_enter_shortcut_label = 2131689504;
    public static final int abc_menu_function_shortcut_label = 2131689505;
    public static final int abc_menu_meta_shortcut_label = 2131689506;
    public static final int abc_menu_shift_shortcut_label = 2131689507;
    public static final int abc_menu_space_shortcut_label = 2131689508;
    public static final int abc_menu_sym_shortcut_label = 2131689509;
    public static final int abc_prepend_shortcut_label = 2131689510;
    public static final int abc_search_hint = 2131689511;
    public static final int abc_searchview_description_clear = 2131689512;
    public static final int abc_searchview_description_query = 2131689513;
    public static final int abc_searchview_description_search = 2131689514;
    public static final int abc_searchview_description_submit = 2131689515;
    public static final int abc_searchview_description_voice = 2131689516;
    public static final int abc_shareactionprovider_share_with = 2131689517;
    public static final int abc_shareactionprovider_share_with_application = 2131689518;
    public static final int abc_toolbar_collapse_description = 2131689519;
    /**
     * Gaps start here: app_name is 2131689527 although the line above is 2131689519, so
     * consecutive fields need not differ by one, and code must not compute one id from another by
     * adding an offset.
     */
    public static final int app_name = 2131689527;
    public static final int bulk_complete = 2131689530;
    public static final int bulk_complete_1 = 2131689531;
    public static final int bulk_download = 2131689532;
    public static final int bulk_download_1 = 2131689533;
    public static final int bulk_queued = 2131689534;
    public static final int channelname_download = 2131689535;
    public static final int channelname_downloadfinished = 2131689536;
    public static final int channelname_queued = 2131689537;
    public static final int channelname_service = 2131689538;
    /**
     * The three checkbox_ ids are consecutive, 2131689542 to 2131689544, and complete_download
     * then skips ahead to 2131689566.
     */
    public static final int checkbox_fireflash = 2131689542;
    public static final int checkbox_skipfirst = 2131689543;
    public static final int checkbox_usebulb = 2131689544;
    public static final int complete_download = 2131689566;
    public static final int connect_to = 2131689567;
    public static final int connect_to_ip = 2131689568;
    /**
     * The dm_ group spans 2131689575 to 2131689590 without gaps, sixteen ids in all; dm_10sec
     * sorts before dm_2sec because names compare character by character and '1' precedes '2'.
     */
    public static final int dm_10sec = 2131689575;
    public static final int dm_10sec_cont = 2131689576;
    public static final int dm_2sec = 2131689577;
    public static final int dm_cont = 2131689578;
    public static final int dm_contH = 2131689579;
    public static final int dm_contL = 2131689580;
    public static final int dm_delayed = 2131689581;
    public static final int dm_mup = 2131689582;
    public static final int dm_quiet = 2131689583;
    public static final int dm_quiet_cont = 2131689584;
    public static final int dm_remote = 2131689585;
    public static final int dm_scont = 2131689586;
    public static final int dm_single = 2131689587;
    public static final int dm_ssingle = 2131689588;
    public static final int dm_timer = 2131689589;
    public static final int dm_video = 2131689590;
    public static final int downloading = 2131689591;
    public static final int enable_bulb = 2131689592;
    public static final int focusbracketing_steps = 2131689631;
    public static final int focusbracketing_stepsize = 2131689632;
    public static final int grantGps = 2131689638;
    public static final int mobile_hotspot = 2131689642;
    public static final int mt_center = 2131689643;
    public static final int mt_evaluative = 2131689644;
    public static final int mt_hwm = 2131689645;
    public static final int mt_matrix = 2131689646;
    public static final int mt_partial = 2131689647;
    public static final int mt_spot = 2131689648;
    public static final int no_wifi = 2131689684;
    /**
     * The ps_ ids run from 2131689695 to 2131689707 without gaps, with digit suffixes sorted
     * before letter suffixes.
     */
    public static final int ps_1 = 2131689695;
    public static final int ps_2 = 2131689696;
    public static final int ps_3 = 2131689697;
    public static final int ps_a = 2131689698;
    public static final int ps_f = 2131689699;
    public static final int ps_fd = 2131689700;
    public static final int ps_fl = 2131689701;
    public static final int ps_l = 2131689702;
    public static final int ps_m = 2131689703;
    public static final int ps_n = 2131689704;
    public static final int ps_p = 2131689705;
    public static final int ps_s = 2131689706;
    public static final int ps_v = 2131689707;
    public static final int search_menu_title = 2131689709;
    public static final int searching = 2131689710;
    public static final int searching_short = 2131689711;
    public static final int status_bar_notification_info_overflow = 2131689713;
    public static final int title_bulb = 2131689717;
    public static final int title_timer = 2131689719;
    public static final int totaltime_hms = 2131689720;
    public static final int totaltime_ms = 2131689721;
    public static final int totaltime_s = 2131689722;
    /**
     * wb_Shade is first in its group because uppercase letters sort before lowercase ones in
     * ASCII, which is why its value is the smallest of the wb_ ids.
     */
    public static final int wb_Shade = 2131689727;
    public static final int wb_auto = 2131689728;
    public static final int wb_awbw = 2131689729;
    public static final int wb_cloudy = 2131689730;
    public static final int wb_flash = 2131689731;
    public static final int wb_fluorescent = 2131689732;
    public static final int wb_incandescent = 2131689733;
    public static final int wb_kelvin = 2131689734;
    public static final int wb_manual = 2131689735;
    public static final int wb_preset = 2131689736;
    public static final int wb_sunny = 2131689737;
    public static final int wb_tungsten = 2131689738;
}
