package com.artifex.mupdflib;

public final class R {
	public static final class anim {
		public static final int info = 2131034135;
		public static final int slide_in_left = 2131034150;
		public static final int slide_out_right = 2131034155;
	}
	
	public static final class color {
		public static final int actionbar_background = 2131558406;
		public static final int actionbar_background_dark = 2131558407;
		public static final int actionbar_background_semitransp = 2131558408;
		public static final int actionbar_tint = 2131558409;
		public static final int button_normal = 2131558423;
		public static final int button_pressed = 2131558424;
		public static final int header = 2131558485;
		public static final int text_border_focused = 2131558529;
		public static final int text_border_normal = 2131558530;
		public static final int text_border_pressed = 2131558531;
		public static final int text_pressed = 2131558533;
		public static final int thumbnail_selected_background = 2131558534;
		public static final int white = 2131558544;
	}
	
	public static final class dimen {
		public static final int preview_height = 2131361927;
		public static final int toolbar_height = 2131361949;
	}
	
	public static final class drawable {
		public static final int busy = 2130837575;
		public static final int button = 2130837576;
		public static final int header = 2130837667;
		public static final int ic_arrow_left_api = 2130837739;
		public static final int ic_arrow_right_api = 2130837740;
		public static final int ic_back_api = 2130837741;
		public static final int ic_email_api = 2130837742;
		public static final int ic_mark_no = 2130837688;
		public static final int ic_mark_yes = 2130837689;
		public static final int ic_more_api = 2130837743;
		public static final int ic_print_api = 2130837744;
		public static final int ic_search_api = 2130837745;
		public static final int nav_cancel_icon = 2130837702;
		public static final int nav_company_icon = 2130837703;
		public static final int page_num = 2130837704;
		public static final int search = 2130837718;
	}
	
	public static final class id {
		public static final int PreviewGridItemRelativeLayout = 2131624815;
		public static final int PreviewPageImageView = 2131624819;
		public static final int PreviewPageLinearLayout = 2131624818;
		public static final int actionbar_cross = 2131624059;
		public static final int actionbar_icon = 2131624052;
		public static final int actionbar_title = 2131624053;
		public static final int cancelMoreButton = 2131624814;
		public static final int lowerButtons = 2131624265;
		public static final int preview_grid = 2131624812;
		public static final int preview_grid_image = 2131624816;
		public static final int preview_grid_image_progressbar = 2131624817;
		public static final int switcher = 2131624263;
		public static final int topBar0Main = 2131624264;
		public static final int topBarMain = 2131624813;
		public static final int webview = 2131624820;
	}
	
	public static final class layout {
		public static final int buttons = 2130968630;
		public static final int preview_grid_fragment = 2130968744;
		public static final int preview_grid_item = 2130968745;
		public static final int preview_pager_item_layout = 2130968746;
		public static final int print_dialog = 2130968747;
		public static final int textentry = 2130968775;
	}
	
	public static final class string {
		public static final int cancel = 2131230792;
		public static final int cannot_open_buffer = 2131230793;
		public static final int cannot_open_document = 2131230794;
		public static final int cannot_open_document_Reason = 2131230795;
		public static final int cannot_open_file_Path = 2131230796;
		public static final int choose_value = 2131230797;
		public static final int dismiss = 2131230798;
		public static final int document_has_changes_save_them_ = 2131230799;
		public static final int enter_password = 2131230800;
		public static final int fill_out_text_field = 2131230801;
		public static final int format_currently_not_supported = 2131230802;
		public static final int more = 2131230803;
		public static final int no = 2131230804;
		public static final int no_further_occurrences_found = 2131230805;
		public static final int not_supported = 2131230806;
		public static final int okay = 2131230807;
		public static final int one_page_of_count = 2131230808;
		public static final int print = 2131230809;
		public static final int print_failed = 2131230810;
		public static final int search = 2131230811;
		public static final int search_backwards = 2131230812;
		public static final int search_document = 2131230813;
		public static final int search_forwards = 2131230814;
		public static final int searching_ = 2131230815;
		public static final int text_not_found = 2131230816;
		public static final int two_pages_of_count = 2131230817;
		public static final int yes = 2131230818;
	}
	
	public static final class style {
		public static final int AppBaseTheme = 2131427332;
		public static final int AppTheme = 2131427459;
	}
	
	public static final class styleable {
		public static final int TwoWayView_android_alpha = 0x00000033;
		public static final int TwoWayView_android_background = 0x0000000d;
		public static final int TwoWayView_android_choiceMode = 0x00000025;
		public static final int TwoWayView_android_clickable = 0x0000001e;
		public static final int TwoWayView_android_contentDescription = 0x0000002d;
		public static final int TwoWayView_android_drawSelectorOnTop = 0x00000024;
		public static final int TwoWayView_android_drawingCacheQuality = 0x00000021;
		public static final int TwoWayView_android_duplicateParentState = 0x00000022;
		public static final int TwoWayView_android_fadeScrollbars = 0x00000030;
		public static final int TwoWayView_android_fadingEdge = 0x00000018;
		public static final int TwoWayView_android_fadingEdgeLength = 0x00000019;
		public static final int TwoWayView_android_filterTouchesWhenObscured = 0x00000032;
		public static final int TwoWayView_android_fitsSystemWindows = 0x00000016;
		public static final int TwoWayView_android_focusable = 0x00000013;
		public static final int TwoWayView_android_focusableInTouchMode = 0x00000014;
		public static final int TwoWayView_android_hapticFeedbackEnabled = 0x0000002b;
		public static final int TwoWayView_android_id = 0x00000009;
		public static final int TwoWayView_android_isScrollContainer = 0x0000002a;
		public static final int TwoWayView_android_keepScreenOn = 0x00000029;
		public static final int TwoWayView_android_layerType = 0x0000003f;
		public static final int TwoWayView_android_layoutDirection = 0x00000043;
		public static final int TwoWayView_android_listSelector = 0x00000023;
		public static final int TwoWayView_android_longClickable = 0x0000001f;
		public static final int TwoWayView_android_minHeight = 0x00000027;
		public static final int TwoWayView_android_minWidth = 0x00000026;
		public static final int TwoWayView_android_nextFocusDown = 0x0000001d;
		public static final int TwoWayView_android_nextFocusForward = 0x0000003e;
		public static final int TwoWayView_android_nextFocusLeft = 0x0000001a;
		public static final int TwoWayView_android_nextFocusRight = 0x0000001b;
		public static final int TwoWayView_android_nextFocusUp = 0x0000001c;
		public static final int TwoWayView_android_onClick = 0x0000002c;
		public static final int TwoWayView_android_orientation = 0x00000008;
		public static final int TwoWayView_android_overScrollMode = 0x00000031;
		public static final int TwoWayView_android_padding = 0x0000000e;
		public static final int TwoWayView_android_paddingBottom = 0x00000012;
		public static final int TwoWayView_android_paddingEnd = 0x00000045;
		public static final int TwoWayView_android_paddingLeft = 0x0000000f;
		public static final int TwoWayView_android_paddingRight = 0x00000011;
		public static final int TwoWayView_android_paddingStart = 0x00000044;
		public static final int TwoWayView_android_paddingTop = 0x00000010;
		public static final int TwoWayView_android_requiresFadingEdge = 0x00000040;
		public static final int TwoWayView_android_rotation = 0x0000003a;
		public static final int TwoWayView_android_rotationX = 0x0000003b;
		public static final int TwoWayView_android_rotationY = 0x0000003c;
		public static final int TwoWayView_android_saveEnabled = 0x00000020;
		public static final int TwoWayView_android_scaleX = 0x00000038;
		public static final int TwoWayView_android_scaleY = 0x00000039;
		public static final int TwoWayView_android_scrollX = 0x0000000b;
		public static final int TwoWayView_android_scrollY = 0x0000000c;
		public static final int TwoWayView_android_scrollbarAlwaysDrawHorizontalTrack = 0x00000005;
		public static final int TwoWayView_android_scrollbarAlwaysDrawVerticalTrack = 0x00000006;
		public static final int TwoWayView_android_scrollbarDefaultDelayBeforeFade = 0x0000002f;
		public static final int TwoWayView_android_scrollbarFadeDuration = 0x0000002e;
		public static final int TwoWayView_android_scrollbarSize = 0x00000000;
		public static final int TwoWayView_android_scrollbarStyle = 0x00000007;
		public static final int TwoWayView_android_scrollbarThumbHorizontal = 0x00000001;
		public static final int TwoWayView_android_scrollbarThumbVertical = 0x00000002;
		public static final int TwoWayView_android_scrollbarTrackHorizontal = 0x00000003;
		public static final int TwoWayView_android_scrollbarTrackVertical = 0x00000004;
		public static final int TwoWayView_android_scrollbars = 0x00000017;
		public static final int TwoWayView_android_soundEffectsEnabled = 0x00000028;
		public static final int TwoWayView_android_tag = 0x0000000a;
		public static final int TwoWayView_android_textAlignment = 0x00000042;
		public static final int TwoWayView_android_textDirection = 0x00000041;
		public static final int TwoWayView_android_transformPivotX = 0x00000034;
		public static final int TwoWayView_android_transformPivotY = 0x00000035;
		public static final int TwoWayView_android_translationX = 0x00000036;
		public static final int TwoWayView_android_translationY = 0x00000037;
		public static final int TwoWayView_android_verticalScrollbarPosition = 0x0000003d;
		public static final int TwoWayView_android_visibility = 0x00000015;

		public static final int[] TwoWayView = {
				16842851, 16842852, 16842853, 16842854, 16842855, 16842856, 16842857, 16842879,
				16842948, 16842960, 16842961, 16842962, 16842963, 16842964, 16842965, 16842966, 16842967, 16842968,
				16842969, 16842970, 16842971, 16842972, 16842973, 16842974, 16842975, 16842976, 16842977, 16842978,
				16842979, 16842980, 16842981, 16842982, 16842983, 16842984, 16842985, 16843003, 16843004, 16843051,
				16843071, 16843072, 16843285, 16843286, 16843342, 16843358, 16843375, 16843379, 16843432, 16843433,
				16843434, 16843457, 16843460, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
				16843558, 16843559, 16843560, 16843572, 16843580, 16843604, 16843685, 16843696, 16843697, 16843698,
				16843699, 16843700
		};
	}
}
