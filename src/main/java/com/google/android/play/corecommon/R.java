package com.google.android.play.corecommon;

/**
 * Android resource IDs.
 */
public final class R
{
	public static final class color
	{
		public static final int launcher_background = 2130771968;
	}

	public static final class drawable
	{
		public static final int ic_launcher = 2130837508;
		public static final int ic_notification = 2130837509;
		public static final int playback_widget_compact_touch_led = 2130837510;
		public static final int playback_widget_large_touch_led = 2130837511;
		public static final int playback_widget_medium_touch_led = 2130837512;
		public static final int playback_widget_mini_compact_touch_led = 2130837513;
		public static final int playback_widget_mini_preview = 2130837514;
		public static final int playback_widget_mini_preview_base = 2130837515;
		public static final int playback_widget_mini_touch_led = 2130837516;
		public static final int playback_widget_preview = 2130837517;
		public static final int playback_widget_preview_base = 2130837518;
		public static final int playback_widget_touch_led = 2130837519;
		public static final int umero_launcher_background = 2130837520;
		public static final int umero_logo = 2130837521;
		public static final int umero_logo_badge = 2130837522;
		public static final int widget_art_basic_full_body = 2130837523;
		public static final int widget_art_basic_full_cancel = 2130837524;
		public static final int widget_art_basic_full_connect = 2130837525;
		public static final int widget_art_basic_full_controls = 2130837526;
		public static final int widget_art_basic_full_disconnect = 2130837527;
		public static final int widget_art_basic_mini_body = 2130837528;
		public static final int widget_art_basic_mini_cancel = 2130837529;
		public static final int widget_art_basic_mini_connect = 2130837530;
		public static final int widget_art_basic_mini_controls = 2130837531;
		public static final int widget_art_basic_mini_disconnect = 2130837532;
		public static final int widget_art_full_pressed = 2130837533;
		public static final int widget_art_full_touch_on = 2130837534;
		public static final int widget_art_led_off = 2130837535;
		public static final int widget_art_led_on = 2130837536;
		public static final int widget_art_led_pressed = 2130837537;
		public static final int widget_art_mini_pressed = 2130837538;
		public static final int widget_art_mini_touch_on = 2130837539;
		public static final int widget_art_pink_full_body = 2130837540;
		public static final int widget_art_pink_full_cancel = 2130837541;
		public static final int widget_art_pink_full_connect = 2130837542;
		public static final int widget_art_pink_full_controls = 2130837543;
		public static final int widget_art_pink_full_disconnect = 2130837544;
		public static final int widget_art_pink_mini_body = 2130837545;
		public static final int widget_art_pink_mini_cancel = 2130837546;
		public static final int widget_art_pink_mini_connect = 2130837547;
		public static final int widget_art_pink_mini_controls = 2130837548;
		public static final int widget_art_pink_mini_disconnect = 2130837549;
		public static final int widget_art_press = 2130837550;
		public static final int widget_art_teal_full_body = 2130837551;
		public static final int widget_art_teal_full_cancel = 2130837552;
		public static final int widget_art_teal_full_connect = 2130837553;
		public static final int widget_art_teal_full_controls = 2130837554;
		public static final int widget_art_teal_full_disconnect = 2130837555;
		public static final int widget_art_teal_mini_body = 2130837556;
		public static final int widget_art_teal_mini_cancel = 2130837557;
		public static final int widget_art_teal_mini_connect = 2130837558;
		public static final int widget_art_teal_mini_controls = 2130837559;
		public static final int widget_art_teal_mini_disconnect = 2130837560;
		public static final int widget_art_yellow_full_body = 2130837561;
		public static final int widget_art_yellow_full_cancel = 2130837562;
		public static final int widget_art_yellow_full_connect = 2130837563;
		public static final int widget_art_yellow_full_controls = 2130837564;
		public static final int widget_art_yellow_full_disconnect = 2130837565;
		public static final int widget_art_yellow_mini_body = 2130837566;
		public static final int widget_art_yellow_mini_cancel = 2130837567;
		public static final int widget_art_yellow_mini_connect = 2130837568;
		public static final int widget_art_yellow_mini_controls = 2130837569;
		public static final int widget_art_yellow_mini_disconnect = 2130837570;
		public static final int widget_back = 2130837571;
		public static final int widget_back_ink_basic = 2130837572;
		public static final int widget_back_ink_pink = 2130837573;
		public static final int widget_back_ink_teal = 2130837574;
		public static final int widget_back_ink_yellow = 2130837575;
		public static final int widget_button = 2130837576;
		public static final int widget_cancel = 2130837577;
		public static final int widget_connect = 2130837578;
		public static final int widget_connection_button = 2130837579;
		public static final int widget_connection_button_pink = 2130837580;
		public static final int widget_connection_button_teal = 2130837581;
		public static final int widget_connection_button_yellow = 2130837582;
		public static final int widget_connection_outline = 2130837583;
		public static final int widget_connection_outline_pink = 2130837584;
		public static final int widget_connection_outline_teal = 2130837585;
		public static final int widget_connection_outline_yellow = 2130837586;
		public static final int widget_desktop = 2130837587;
		public static final int widget_desktop_ink_basic = 2130837588;
		public static final int widget_desktop_ink_pink = 2130837589;
		public static final int widget_desktop_ink_teal = 2130837590;
		public static final int widget_desktop_ink_yellow = 2130837591;
		public static final int widget_disconnect = 2130837592;
		public static final int widget_forward = 2130837593;
		public static final int widget_forward_ink_basic = 2130837594;
		public static final int widget_forward_ink_pink = 2130837595;
		public static final int widget_forward_ink_teal = 2130837596;
		public static final int widget_forward_ink_yellow = 2130837597;
		public static final int widget_fullscreen = 2130837598;
		public static final int widget_fullscreen_ink_basic = 2130837599;
		public static final int widget_fullscreen_ink_pink = 2130837600;
		public static final int widget_fullscreen_ink_teal = 2130837601;
		public static final int widget_fullscreen_ink_yellow = 2130837602;
		public static final int widget_intro = 2130837603;
		public static final int widget_key = 2130837604;
		public static final int widget_key_dark_texture = 2130837605;
		public static final int widget_key_grain = 2130837606;
		public static final int widget_key_light_texture = 2130837607;
		public static final int widget_key_outline = 2130837608;
		public static final int widget_key_outline_pink = 2130837609;
		public static final int widget_key_outline_teal = 2130837610;
		public static final int widget_key_outline_yellow = 2130837611;
		public static final int widget_key_pink = 2130837612;
		public static final int widget_key_play = 2130837613;
		public static final int widget_key_play_pink = 2130837614;
		public static final int widget_key_play_teal = 2130837615;
		public static final int widget_key_play_yellow = 2130837616;
		public static final int widget_key_teal = 2130837617;
		public static final int widget_key_volume_bottom = 2130837618;
		public static final int widget_key_volume_middle = 2130837619;
		public static final int widget_key_volume_top = 2130837620;
		public static final int widget_key_yellow = 2130837621;
		public static final int widget_leather_grain = 2130837622;
		public static final int widget_leather_tile = 2130837623;
		public static final int widget_led_off = 2130837624;
		public static final int widget_led_on = 2130837625;
		public static final int widget_led_pressed = 2130837626;
		public static final int widget_logo_frame = 2130837627;
		public static final int widget_monitor_next = 2130837628;
		public static final int widget_monitor_next_ink_basic = 2130837629;
		public static final int widget_monitor_next_ink_pink = 2130837630;
		public static final int widget_monitor_next_ink_teal = 2130837631;
		public static final int widget_monitor_next_ink_yellow = 2130837632;
		public static final int widget_monitor_previous = 2130837633;
		public static final int widget_monitor_previous_ink_basic = 2130837634;
		public static final int widget_monitor_previous_ink_pink = 2130837635;
		public static final int widget_monitor_previous_ink_teal = 2130837636;
		public static final int widget_monitor_previous_ink_yellow = 2130837637;
		public static final int widget_mute = 2130837638;
		public static final int widget_mute_ink_basic = 2130837639;
		public static final int widget_mute_ink_pink = 2130837640;
		public static final int widget_mute_ink_teal = 2130837641;
		public static final int widget_mute_ink_yellow = 2130837642;
		public static final int widget_next = 2130837643;
		public static final int widget_next_ink_basic = 2130837644;
		public static final int widget_next_ink_pink = 2130837645;
		public static final int widget_next_ink_teal = 2130837646;
		public static final int widget_next_ink_yellow = 2130837647;
		public static final int widget_pattern_bottom_mini_pink = 2130837648;
		public static final int widget_pattern_bottom_mini_relief = 2130837649;
		public static final int widget_pattern_bottom_mini_teal = 2130837650;
		public static final int widget_pattern_bottom_mini_yellow = 2130837651;
		public static final int widget_pattern_bottom_pink = 2130837652;
		public static final int widget_pattern_bottom_relief = 2130837653;
		public static final int widget_pattern_bottom_teal = 2130837654;
		public static final int widget_pattern_bottom_yellow = 2130837655;
		public static final int widget_pattern_header_pink = 2130837656;
		public static final int widget_pattern_header_relief = 2130837657;
		public static final int widget_pattern_header_teal = 2130837658;
		public static final int widget_pattern_header_yellow = 2130837659;
		public static final int widget_pattern_none = 2130837660;
		public static final int widget_pattern_side_mini_pink = 2130837661;
		public static final int widget_pattern_side_mini_relief = 2130837662;
		public static final int widget_pattern_side_mini_teal = 2130837663;
		public static final int widget_pattern_side_mini_yellow = 2130837664;
		public static final int widget_pattern_side_pink = 2130837665;
		public static final int widget_pattern_side_relief = 2130837666;
		public static final int widget_pattern_side_teal = 2130837667;
		public static final int widget_pattern_side_yellow = 2130837668;
		public static final int widget_pill_button = 2130837669;
		public static final int widget_play_button = 2130837670;
		public static final int widget_play_pause = 2130837671;
		public static final int widget_play_pause_ink_basic = 2130837672;
		public static final int widget_play_pause_ink_pink = 2130837673;
		public static final int widget_play_pause_ink_teal = 2130837674;
		public static final int widget_play_pause_ink_yellow = 2130837675;
		public static final int widget_previous = 2130837676;
		public static final int widget_previous_ink_basic = 2130837677;
		public static final int widget_previous_ink_pink = 2130837678;
		public static final int widget_previous_ink_teal = 2130837679;
		public static final int widget_previous_ink_yellow = 2130837680;
		public static final int widget_recess = 2130837681;
		public static final int widget_repeat = 2130837682;
		public static final int widget_repeat_ink_basic = 2130837683;
		public static final int widget_repeat_ink_pink = 2130837684;
		public static final int widget_repeat_ink_teal = 2130837685;
		public static final int widget_repeat_ink_yellow = 2130837686;
		public static final int widget_rewind = 2130837687;
		public static final int widget_rewind_ink_basic = 2130837688;
		public static final int widget_rewind_ink_pink = 2130837689;
		public static final int widget_rewind_ink_teal = 2130837690;
		public static final int widget_rewind_ink_yellow = 2130837691;
		public static final int widget_rocker = 2130837692;
		public static final int widget_rocker_face = 2130837693;
		public static final int widget_rocker_face_pink = 2130837694;
		public static final int widget_rocker_face_teal = 2130837695;
		public static final int widget_rocker_face_yellow = 2130837696;
		public static final int widget_rocker_pink = 2130837697;
		public static final int widget_rocker_teal = 2130837698;
		public static final int widget_rocker_yellow = 2130837699;
		public static final int widget_round_button = 2130837700;
		public static final int widget_shell_grain = 2130837701;
		public static final int widget_shell_outline = 2130837702;
		public static final int widget_shell_outline_mini = 2130837703;
		public static final int widget_shuffle = 2130837704;
		public static final int widget_shuffle_ink_basic = 2130837705;
		public static final int widget_shuffle_ink_pink = 2130837706;
		public static final int widget_shuffle_ink_teal = 2130837707;
		public static final int widget_shuffle_ink_yellow = 2130837708;
		public static final int widget_stitch_basic_full = 2130837709;
		public static final int widget_stitch_basic_mini = 2130837710;
		public static final int widget_stitch_pink_full = 2130837711;
		public static final int widget_stitch_pink_mini = 2130837712;
		public static final int widget_stitch_teal_full = 2130837713;
		public static final int widget_stitch_teal_mini = 2130837714;
		public static final int widget_stitch_yellow_full = 2130837715;
		public static final int widget_stitch_yellow_mini = 2130837716;
		public static final int widget_surface = 2130837717;
		public static final int widget_surface_mini = 2130837718;
		public static final int widget_surface_pink = 2130837719;
		public static final int widget_surface_pink_mini = 2130837720;
		public static final int widget_surface_teal = 2130837721;
		public static final int widget_surface_teal_mini = 2130837722;
		public static final int widget_surface_yellow = 2130837723;
		public static final int widget_surface_yellow_mini = 2130837724;
		public static final int widget_tap = 2130837725;
		public static final int widget_transport_well = 2130837726;
		public static final int widget_utility_button = 2130837727;
		public static final int widget_volume_down = 2130837728;
		public static final int widget_volume_down_ink_basic = 2130837729;
		public static final int widget_volume_down_ink_pink = 2130837730;
		public static final int widget_volume_down_ink_teal = 2130837731;
		public static final int widget_volume_down_ink_yellow = 2130837732;
		public static final int widget_volume_up = 2130837733;
		public static final int widget_volume_up_ink_basic = 2130837734;
		public static final int widget_volume_up_ink_pink = 2130837735;
		public static final int widget_volume_up_ink_teal = 2130837736;
		public static final int widget_volume_up_ink_yellow = 2130837737;
		public static final int widget_window = 2130837738;
		public static final int widget_window_ink_basic = 2130837739;
		public static final int widget_window_ink_pink = 2130837740;
		public static final int widget_window_ink_teal = 2130837741;
		public static final int widget_window_ink_yellow = 2130837742;
	}

	public static final class id
	{
		public static final int widget_art_controls = 2130903040;
		public static final int widget_art_frame = 2130903041;
		public static final int widget_back = 2130903042;
		public static final int widget_brand = 2130903043;
		public static final int widget_connection = 2130903044;
		public static final int widget_desktop = 2130903045;
		public static final int widget_forward = 2130903046;
		public static final int widget_fullscreen = 2130903047;
		public static final int widget_input_led = 2130903048;
		public static final int widget_intro = 2130903049;
		public static final int widget_monitor_next = 2130903050;
		public static final int widget_monitor_previous = 2130903051;
		public static final int widget_mute = 2130903052;
		public static final int widget_next = 2130903053;
		public static final int widget_play = 2130903054;
		public static final int widget_previous = 2130903055;
		public static final int widget_repeat = 2130903056;
		public static final int widget_rewind = 2130903057;
		public static final int widget_shell = 2130903058;
		public static final int widget_shuffle = 2130903059;
		public static final int widget_volume_down = 2130903060;
		public static final int widget_volume_up = 2130903061;
		public static final int widget_window = 2130903062;
	}

	public static final class integer
	{
		public static final int google_play_services_version = 2130968576;
	}

	public static final class layout
	{
		public static final int playback_widget = 2131034112;
		public static final int playback_widget_compact = 2131034113;
		public static final int playback_widget_large = 2131034114;
		public static final int playback_widget_medium = 2131034115;
		public static final int playback_widget_mini = 2131034116;
		public static final int playback_widget_mini_compact = 2131034117;
	}

	public static final class string
	{
		public static final int common_google_play_services_unknown_issue = 2131099648;
		public static final int widget_description = 2131099649;
		public static final int widget_mini_description = 2131099650;
	}

	public static final class style
	{
		public static final int AppTheme = 2131165184;
		public static final int Theme_PlayCore_Transparent = 2131165185;
	}

	public static final class xml
	{
		public static final int playback_widget_info = 2131230720;
		public static final int playback_widget_mini_info = 2131230721;
	}

}
