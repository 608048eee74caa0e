/*
 * Maps string resource names to integer ids held as public static final int constants. Ids mostly
 * rise by one per field in declaration order. Some fields get their value inline, and the rest are
 * blank finals filled by the static initializer below.
 */
package app.res;

/** Generated resource ids for string resources. */
public final class StringRes {

    /**
     * The inline literal makes this a compile-time constant, so code that reads it copies the
     * number in and must be recompiled if the value changes.
     */
    public static final int abc_action_bar_home_description = 2131689473;

    /**
     * This is a blank final, so Java requires the static block to assign it exactly once. Because
     * it is not a constant expression, readers load it at run time.
     */
    public static final int abc_action_bar_up_description;

    public static final int abc_action_menu_overflow_description = 2131689475;

    public static final int abc_action_mode_done = 2131689476;

    public static final int abc_activity_chooser_view_see_all;

    public static final int abc_activitychooserview_choose_application;

    public static final int abc_capital_off = 2131689479;

    public static final int abc_capital_on = 2131689480;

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

    public static final int abc_search_hint = 2131689491;

    public static final int abc_searchview_description_clear = 2131689492;

    public static final int abc_searchview_description_query = 2131689493;

    public static final int abc_searchview_description_search;

    public static final int abc_searchview_description_submit = 2131689495;

    public static final int abc_searchview_description_voice = 2131689496;

    public static final int abc_shareactionprovider_share_with = 2131689497;

    public static final int abc_shareactionprovider_share_with_application = 2131689498;

    public static final int abc_toolbar_collapse_description = 2131689499;

    /**
     * The sequence jumps here from 2131689499 to 2131689754, and the next field skips one more, to
     * 2131689756.
     */
    public static final int search_menu_title = 2131689754;

    public static final int status_bar_notification_info_overflow = 2131689756;

    static {
        // Each assignment fills one blank final declared above while keeping the one-step order;
        // for example, 2131689474 sits between 2131689473 and 2131689475.
        abc_action_bar_up_description = 2131689474;
        abc_activity_chooser_view_see_all = 2131689477;
        abc_activitychooserview_choose_application = 2131689478;
        abc_menu_alt_shortcut_label = 2131689481;
        abc_menu_ctrl_shortcut_label = 2131689482;
        abc_menu_delete_shortcut_label = 2131689483;
        abc_menu_enter_shortcut_label = 2131689484;
        abc_menu_function_shortcut_label = 2131689485;
        abc_menu_meta_shortcut_label = 2131689486;
        abc_menu_shift_shortcut_label = 2131689487;
        abc_menu_space_shortcut_label = 2131689488;
        abc_menu_sym_shortcut_label = 2131689489;
        abc_prepend_shortcut_label = 2131689490;
        abc_searchview_description_search = 2131689494;
    }
}
