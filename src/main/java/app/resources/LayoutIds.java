/*
 * Gives each layout name a fixed int identifier as a public static final field, with the same
 * split as the drawable constants. Some values are written in the declaration, and the rest are
 * declared blank and set in the static block. Values rise in declaration order without repeats.
 * 2131558400 to 2131558427 is an unbroken run, and the numbers after it are sparse.
 */
package app.resources;

public final class LayoutIds {

	/**
	 * The first blank field, set to 2131558400 in the static block. It is read at run time and
	 * cannot be a switch case label, unlike abc_action_bar_up_container just after it.
	 */
	public static final int abc_action_bar_title_item;
	public static final int abc_action_bar_up_container = 2131558401;
	public static final int abc_action_menu_item_layout;
	public static final int abc_action_menu_layout;
	public static final int abc_action_mode_bar = 2131558404;
	public static final int abc_action_mode_close_item_material;
	public static final int abc_activity_chooser_view = 2131558406;
	public static final int abc_activity_chooser_view_list_item = 2131558407;
	public static final int abc_alert_dialog_button_bar_material = 2131558408;
	public static final int abc_alert_dialog_material = 2131558409;
	public static final int abc_alert_dialog_title_material = 2131558410;
	public static final int abc_cascading_menu_item_layout;
	public static final int abc_dialog_title_material;
	public static final int abc_expanded_menu_layout;
	public static final int abc_list_menu_item_checkbox;
	public static final int abc_list_menu_item_icon;
	public static final int abc_list_menu_item_layout;
	public static final int abc_list_menu_item_radio;
	public static final int abc_popup_menu_header_item_layout;
	public static final int abc_popup_menu_item_layout;
	public static final int abc_screen_content_include = 2131558420;
	public static final int abc_screen_simple;
	public static final int abc_screen_simple_overlay_action_mode;
	public static final int abc_screen_toolbar;
	public static final int abc_search_dropdown_item_icons_2line;
	public static final int abc_search_view;
	public static final int abc_select_dialog_material = 2131558426;
	public static final int abc_tooltip;
	/**
	 * custom_dialog at 2131558437 leaves a gap of nine numbers after abc_tooltip's 2131558427.
	 * From here on, all but the last entry are inline constants.
	 */
	public static final int custom_dialog = 2131558437;
	public static final int notification_action = 2131558497;
	public static final int notification_action_tombstone = 2131558498;
	public static final int notification_template_custom_big = 2131558505;
	public static final int notification_template_icon_group = 2131558506;
	public static final int notification_template_part_chronometer = 2131558510;
	public static final int notification_template_part_time = 2131558511;
	public static final int select_dialog_item_material = 2131558520;
	public static final int select_dialog_multichoice_material = 2131558521;
	public static final int select_dialog_singlechoice_material = 2131558522;
	/**
	 * The only blank field outside the unbroken run. Its value, 2131558526, is set on the last
	 * line of the static block.
	 */
	public static final int support_simple_spinner_dropdown_item;

	static {
		abc_action_bar_title_item = 2131558400;
		abc_action_menu_item_layout = 2131558402;
		abc_action_menu_layout = 2131558403;
		abc_action_mode_close_item_material = 2131558405;
		abc_cascading_menu_item_layout = 2131558411;
		abc_dialog_title_material = 2131558412;
		abc_expanded_menu_layout = 2131558413;
		abc_list_menu_item_checkbox = 2131558414;
		abc_list_menu_item_icon = 2131558415;
		abc_list_menu_item_layout = 2131558416;
		abc_list_menu_item_radio = 2131558417;
		abc_popup_menu_header_item_layout = 2131558418;
		abc_popup_menu_item_layout = 2131558419;
		abc_screen_simple = 2131558421;
		abc_screen_simple_overlay_action_mode = 2131558422;
		abc_screen_toolbar = 2131558423;
		abc_search_dropdown_item_icons_2line = 2131558424;
		abc_search_view = 2131558425;
		abc_tooltip = 2131558427;
		support_simple_spinner_dropdown_item = 2131558526;
	}
}
