/*
 * Maps each name to a distinct int value. There are 367 public static final constants, and
 * together they fill 2130837504 through 2130837870 with no gaps and no repeats. Every field is a
 * constant variable initialised by a literal, so javac copies the number into each class that
 * reads it. A changed value therefore reaches those classes only once they are recompiled.
 * Lowercase names come first, and their values follow their order; a block of uppercase names
 * follows, with values that do not follow declaration order.
 */
package de.talnolor.android;

/**
 * Final and with no constructor written, so it gets Java's implicit public no-argument
 * constructor. It has no instance fields, so an instance carries nothing. Each field is a constant
 * expression and can serve as a case label. No two fields share a value, so any selection of them
 * fits in one switch without a duplicate-label error.
 */
public final class R$drawable {
    /**
     * Lowest value in the class. The 285 lowercase names from here through widget_top_pressed take
     * consecutive values in declaration order, one apart. A name's value is 2130837504 plus its
     * position among them: box_last is the fourth, so it is 2130837504 + 3 = 2130837507.
     */
    public static final int arrow_radar = 2130837504;
    public static final int attrib = 2130837505;
    public static final int back = 2130837506;
    /**
     * A base name such as box_last is followed by suffixed variants (_disable, _normal,
     * _selected). Because the names are in order, base and variants sit on adjacent values, here
     * 2130837507 to 2130837510. Nothing but that position links them.
     */
    public static final int box_last = 2130837507;
    public static final int box_last_disable = 2130837508;
    public static final int box_last_normal = 2130837509;
    public static final int box_last_selected = 2130837510;
    public static final int box_top = 2130837511;
    public static final int box_top_disable = 2130837512;
    public static final int box_top_normal = 2130837513;
    public static final int box_top_selected = 2130837514;
    /**
     * btn_check and btn_radio each have four fields (off, off_disable, on, on_disable) and no
     * field under the bare base name. They are separate from button_check and button_radio further
     * down, which are 2130837531 and 2130837542.
     */
    public static final int btn_check_label_background = 2130837515;
    public static final int btn_check_off = 2130837516;
    public static final int btn_check_off_disable = 2130837517;
    public static final int btn_check_on = 2130837518;
    public static final int btn_check_on_disable = 2130837519;
    public static final int btn_hacon_map_minus_normal = 2130837520;
    public static final int btn_hacon_map_plus_normal = 2130837521;
    public static final int btn_hacon_map_satellite_normal_off = 2130837522;
    public static final int btn_hacon_map_satellite_normal_on = 2130837523;
    public static final int btn_hacon_map_settings_arrow_down = 2130837524;
    public static final int btn_hacon_map_settings_arrow_left = 2130837525;
    public static final int btn_radio_off = 2130837526;
    public static final int btn_radio_off_disable = 2130837527;
    public static final int btn_radio_on = 2130837528;
    public static final int btn_radio_on_disable = 2130837529;
    public static final int button = 2130837530;
    public static final int button_check = 2130837531;
    public static final int button_default_disable = 2130837532;
    public static final int button_default_normal = 2130837533;
    public static final int button_default_selected = 2130837534;
    public static final int button_inset = 2130837535;
    public static final int button_left_active = 2130837536;
    public static final int button_left_active_normal = 2130837537;
    public static final int button_more = 2130837538;
    public static final int button_more_normal = 2130837539;
    public static final int button_more_selected = 2130837540;
    public static final int button_next = 2130837541;
    public static final int button_radio = 2130837542;
    public static final int button_right_active = 2130837543;
    public static final int button_right_active_normal = 2130837544;
    public static final int button_show_left = 2130837545;
    public static final int button_show_left_disable = 2130837546;
    public static final int button_show_left_normal = 2130837547;
    public static final int button_show_left_selected = 2130837548;
    public static final int button_show_right = 2130837549;
    public static final int button_show_right_disable = 2130837550;
    public static final int button_show_right_normal = 2130837551;
    public static final int button_show_right_selected = 2130837552;
    /**
     * The name order splits button_small's own variants: button_small is 2130837553, _disable
     * 2130837554, _normal 2130837559 and _selected 2130837564. The left and right families fill
     * the gaps between them, so a fixed base-plus-offset rule does not give a variant's value.
     */
    public static final int button_small = 2130837553;
    public static final int button_small_disable = 2130837554;
    public static final int button_small_left = 2130837555;
    public static final int button_small_left_disable = 2130837556;
    public static final int button_small_left_normal = 2130837557;
    public static final int button_small_left_selected = 2130837558;
    public static final int button_small_normal = 2130837559;
    public static final int button_small_right = 2130837560;
    public static final int button_small_right_disable = 2130837561;
    public static final int button_small_right_normal = 2130837562;
    public static final int button_small_right_selected = 2130837563;
    public static final int button_small_selected = 2130837564;
    public static final int button_updown = 2130837565;
    public static final int button_updown_normal = 2130837566;
    public static final int button_updown_selected = 2130837567;
    public static final int buttons = 2130837568;
    public static final int connection_bottom = 2130837569;
    public static final int connection_bottom_disable = 2130837570;
    public static final int connection_bottom_normal = 2130837571;
    public static final int connection_bottom_selected = 2130837572;
    public static final int connection_member = 2130837573;
    public static final int connection_member_disable = 2130837574;
    public static final int connection_member_normal = 2130837575;
    public static final int connection_member_selected = 2130837576;
    /**
     * connection_top has a _pressed variant where box_top and others have _selected. Building a
     * name by appending one fixed suffix would look for connection_top_selected, which is not a
     * field here.
     */
    public static final int connection_top = 2130837577;
    public static final int connection_top_disable = 2130837578;
    public static final int connection_top_normal = 2130837579;
    public static final int connection_top_pressed = 2130837580;
    public static final int content_logo = 2130837581;
    public static final int dep_alone_member = 2130837582;
    public static final int dep_alone_normal = 2130837583;
    public static final int dep_last_member = 2130837584;
    public static final int dep_last_normal = 2130837585;
    public static final int dep_last_odd_member = 2130837586;
    public static final int dep_last_odd_normal = 2130837587;
    public static final int dep_member = 2130837588;
    public static final int dep_member_normal = 2130837589;
    public static final int dep_odd_member = 2130837590;
    public static final int dep_odd_member_normal = 2130837591;
    public static final int dep_top_member = 2130837592;
    public static final int dep_top_member_normal = 2130837593;
    public static final int detail_last_member = 2130837594;
    public static final int detail_last_member_disable = 2130837595;
    public static final int detail_last_member_focus = 2130837596;
    public static final int detail_last_member_normal = 2130837597;
    public static final int detail_last_member_odd = 2130837598;
    public static final int detail_last_odd_normal = 2130837599;
    public static final int detail_member = 2130837600;
    public static final int detail_member_disable = 2130837601;
    public static final int detail_member_focus = 2130837602;
    public static final int detail_member_normal = 2130837603;
    public static final int detail_member_odd = 2130837604;
    public static final int detail_member_odd_normal = 2130837605;
    public static final int detail_top_member = 2130837606;
    public static final int detail_top_member_disable = 2130837607;
    public static final int detail_top_member_focus = 2130837608;
    public static final int detail_top_member_normal = 2130837609;
    public static final int detail_top_member_odd = 2130837610;
    public static final int detail_top_odd_normal = 2130837611;
    public static final int divide_buttons_bright = 2130837612;
    public static final int divider_blank = 2130837613;
    public static final int divider_box = 2130837614;
    public static final int divider_expandables = 2130837615;
    public static final int divider_horizontal = 2130837616;
    public static final int divider_horizontal_box = 2130837617;
    public static final int divider_horizontal_bright = 2130837618;
    public static final int divider_horizontal_dark = 2130837619;
    public static final int divider_horizontal_exp = 2130837620;
    public static final int divider_horizontal_group = 2130837621;
    public static final int divider_horizontal_infobox = 2130837622;
    public static final int divider_horizontal_list = 2130837623;
    public static final int divider_infobox = 2130837624;
    public static final int divider_vertical_buttons = 2130837625;
    public static final int edit_text = 2130837626;
    public static final int edit_text_more = 2130837627;
    public static final int empty = 2130837628;
    public static final int exp_last_member = 2130837629;
    public static final int exp_last_member_disable = 2130837630;
    public static final int exp_last_member_focus = 2130837631;
    public static final int exp_last_member_normal = 2130837632;
    public static final int exp_member = 2130837633;
    public static final int exp_member_disable = 2130837634;
    public static final int exp_member_focus = 2130837635;
    public static final int exp_member_normal = 2130837636;
    public static final int exp_top_member = 2130837637;
    public static final int exp_top_member_disable = 2130837638;
    public static final int exp_top_member_focus = 2130837639;
    public static final int exp_top_member_normal = 2130837640;
    public static final int fav_legend_last = 2130837641;
    public static final int fav_legend_last_normal = 2130837642;
    public static final int fav_legend_member = 2130837643;
    public static final int fav_legend_member_normal = 2130837644;
    public static final int fav_legend_top = 2130837645;
    public static final int fav_legend_top_normal = 2130837646;
    public static final int help = 2130837647;
    public static final int ic_btn_speak_now = 2130837648;
    public static final int ic_dialog_time = 2130837649;
    public static final int ic_menu_home = 2130837650;
    public static final int ic_menu_star = 2130837651;
    public static final int ic_menu_start_conversation = 2130837652;
    /**
     * A field named icon also exists in R$id, with value 2132410391. The two are unrelated, and
     * only the qualifying class decides which number a reference yields.
     */
    public static final int icon = 2130837653;
    public static final int icon_connection = 2130837654;
    public static final int icon_station = 2130837655;
    public static final int infobox = 2130837656;
    public static final int infobox_disable = 2130837657;
    public static final int infobox_normal = 2130837658;
    public static final int infobox_selected = 2130837659;
    public static final int linelivemap_icon_filter = 2130837660;
    public static final int linelivemap_icon_search = 2130837661;
    public static final int linered = 2130837662;
    public static final int list_anab_member = 2130837663;
    public static final int list_anab_member_odd = 2130837664;
    public static final int list_button = 2130837665;
    public static final int list_button_disable = 2130837666;
    public static final int list_button_focus = 2130837667;
    public static final int list_button_normal = 2130837668;
    public static final int list_info = 2130837669;
    public static final int list_member = 2130837670;
    public static final int list_member_bright_info = 2130837671;
    public static final int list_member_disabled = 2130837672;
    /**
     * Stands outside the consecutive run. Its value, 2130837870, is the highest in the class and
     * one above TA_SHORTCUTS. Its neighbours list_member_disabled (2130837672) and
     * list_member_normal (2130837673) stay one apart. Assuming values grow with declaration order,
     * or that every lowercase value lies below the uppercase block, does not hold for this field.
     */
    public static final int list_member_info = 2130837870;
    public static final int list_member_normal = 2130837673;
    public static final int list_member_pressed = 2130837674;
    public static final int livemap_off = 2130837675;
    public static final int livemap_on = 2130837676;
    public static final int logo = 2130837677;
    public static final int logo_header = 2130837678;
    public static final int logo_header_normal = 2130837679;
    public static final int map = 2130837680;
    public static final int map_bar = 2130837681;
    public static final int map_location = 2130837682;
    public static final int map_map = 2130837683;
    public static final int map_nearby = 2130837684;
    public static final int map_sat = 2130837685;
    public static final int map_settings = 2130837686;
    public static final int map_zoomin = 2130837687;
    public static final int map_zoomout = 2130837688;
    public static final int menu = 2130837689;
    public static final int menu_bar = 2130837690;
    public static final int menu_button = 2130837691;
    public static final int menu_button_checked = 2130837692;
    public static final int menu_button_disable = 2130837693;
    public static final int menu_button_normal = 2130837694;
    public static final int menu_favorites = 2130837695;
    public static final int menu_favorites_active = 2130837696;
    public static final int menu_favorites_inactive = 2130837697;
    public static final int menu_location = 2130837698;
    public static final int menu_location_active = 2130837699;
    public static final int menu_location_inactive = 2130837700;
    public static final int menu_news = 2130837701;
    public static final int menu_news_active = 2130837702;
    public static final int menu_news_inactive = 2130837703;
    public static final int menu_normal = 2130837704;
    public static final int menu_planner = 2130837705;
    public static final int menu_planner_active = 2130837706;
    public static final int menu_planner_inactive = 2130837707;
    public static final int menu_timetable = 2130837708;
    public static final int menu_timetable_active = 2130837709;
    public static final int menu_timetable_inactive = 2130837710;
    public static final int mini_logo = 2130837711;
    public static final int next_button_normal = 2130837712;
    public static final int next_button_selected = 2130837713;
    public static final int options = 2130837714;
    public static final int products = 2130837715;
    public static final int products_small = 2130837716;
    public static final int progress_horizontal = 2130837717;
    public static final int push_info_icon = 2130837718;
    public static final int refresh = 2130837719;
    /**
     * Each route_ name is paired with a _normal field one above it, for example route_start
     * 2130837732 and route_start_normal 2130837733. The _train and _reached forms are paired the
     * same way.
     */
    public static final int route_change = 2130837720;
    public static final int route_change_normal = 2130837721;
    public static final int route_change_reached = 2130837722;
    public static final int route_change_reached_normal = 2130837723;
    public static final int route_change_train = 2130837724;
    public static final int route_change_train_normal = 2130837725;
    public static final int route_empty = 2130837726;
    public static final int route_empty_normal = 2130837727;
    public static final int route_line = 2130837728;
    public static final int route_line_normal = 2130837729;
    public static final int route_line_train = 2130837730;
    public static final int route_line_train_normal = 2130837731;
    public static final int route_start = 2130837732;
    public static final int route_start_normal = 2130837733;
    public static final int route_start_train = 2130837734;
    public static final int route_start_train_normal = 2130837735;
    public static final int route_stop = 2130837736;
    public static final int route_stop_normal = 2130837737;
    public static final int route_stop_reached = 2130837738;
    public static final int route_stop_reached_normal = 2130837739;
    public static final int route_stop_train = 2130837740;
    public static final int route_stop_train_normal = 2130837741;
    public static final int route_target = 2130837742;
    public static final int route_target_normal = 2130837743;
    public static final int route_target_train = 2130837744;
    public static final int route_target_train_normal = 2130837745;
    public static final int rt = 2130837746;
    public static final int sotchange = 2130837747;
    public static final int splash = 2130837748;
    public static final int textfield_default = 2130837749;
    public static final int textfield_disabled = 2130837750;
    public static final int textfield_focused = 2130837751;
    /**
     * TITLE, further down, is a separate field with value 2130837803. Java names are
     * case-sensitive, so title and TITLE never collide, but a case-insensitive search by name
     * would match both.
     */
    public static final int title = 2130837752;
    public static final int title_normal = 2130837753;
    public static final int transparent = 2130837754;
    public static final int transparent_normal = 2130837755;
    public static final int webview = 2130837756;
    public static final int wheel_bg = 2130837757;
    public static final int wheel_val = 2130837758;
    public static final int widget_arr_last_member = 2130837759;
    public static final int widget_arr_last_member_odd = 2130837760;
    public static final int widget_arr_last_normal = 2130837761;
    public static final int widget_arr_last_odd_normal = 2130837762;
    public static final int widget_arr_member = 2130837763;
    public static final int widget_arr_member_normal = 2130837764;
    public static final int widget_arr_member_odd = 2130837765;
    public static final int widget_arr_member_odd_normal = 2130837766;
    public static final int widget_connection_element = 2130837767;
    public static final int widget_connection_element_default = 2130837768;
    public static final int widget_content = 2130837769;
    public static final int widget_content_disable = 2130837770;
    public static final int widget_content_focus = 2130837771;
    public static final int widget_content_normal = 2130837772;
    public static final int widget_dep_last_member = 2130837773;
    public static final int widget_dep_last_member_odd = 2130837774;
    public static final int widget_dep_last_normal = 2130837775;
    public static final int widget_dep_last_odd_normal = 2130837776;
    public static final int widget_dep_member = 2130837777;
    public static final int widget_dep_member_normal = 2130837778;
    public static final int widget_dep_member_odd = 2130837779;
    public static final int widget_dep_member_odd_normal = 2130837780;
    public static final int widget_last_disable = 2130837781;
    public static final int widget_last_focus = 2130837782;
    public static final int widget_member_disable = 2130837783;
    public static final int widget_member_focus = 2130837784;
    public static final int widget_top = 2130837785;
    public static final int widget_top_disable = 2130837786;
    public static final int widget_top_normal = 2130837787;
    /**
     * Last of the consecutive lowercase run: 2130837504 + 284 = 2130837788. The next value,
     * 2130837789, belongs to TA_EDIT two lines below, not to TA_DEF, the first uppercase name
     * declared.
     */
    public static final int widget_top_pressed = 2130837788;
    /**
     * From here the 81 uppercase names take the values 2130837789 through 2130837869, each exactly
     * once, but not in declaration order. TA_DEF is 2130837792, while TA_EDIT, two lines down, has
     * the lowest value, 2130837789. A test such as value >= TA_EDIT && value <= TA_SHORTCUTS
     * matches exactly these 81 fields. Comparing against the first declared name instead would
     * miss three of them.
     */
    public static final int TA_DEF = 2130837792;
    public static final int TA_NEXT = 2130837796;
    public static final int TA_EDIT = 2130837789;
    public static final int TA_MORE = 2130837790;
    public static final int TA_EDIT_MORE = 2130837791;
    /**
     * Not every name in the block starts with TA_. NO_SELECT, TITLE, FOOTER and the three
     * FAV_LEGEND names also take values between 2130837789 and 2130837869. A filter by prefix
     * yields 75 fields, while a filter by that value range yields 81.
     */
    public static final int NO_SELECT = 2130837793;
    public static final int TA_EMPTY = 2130837794;
    public static final int TA_SEPARATOR = 2130837795;
    public static final int TA_BACK = 2130837801;
    public static final int TA_INPUT = 2130837802;
    public static final int TA_UP_DOWN = 2130837800;
    /**
     * The values here do not follow declaration order. TA_DATE, TA_DEP, TA_ARR, TA_TIME and
     * TA_DATE_TIME are 2130837807, 2130837810, 2130837811, 2130837806 and 2130837805.
     */
    public static final int TA_DATE = 2130837807;
    public static final int TA_DEP = 2130837810;
    public static final int TA_ARR = 2130837811;
    public static final int TA_TIME = 2130837806;
    public static final int TA_DATE_TIME = 2130837805;
    public static final int TA_SHOW_LEFT = 2130837808;
    public static final int TA_SHOW_RIGHT = 2130837809;
    /**
     * From TA_INFOBOX through TA_ANAB_ARR_ALONE, the 35 names run in declaration order from
     * 2130837813 to 2130837847. Here position does predict value: TA_GROUP, the tenth, is
     * 2130837813 + 9 = 2130837822.
     */
    public static final int TA_INFOBOX = 2130837813;
    public static final int TA_INFOBOX_TOP = 2130837814;
    public static final int TA_INFOBOX_MEMBER = 2130837815;
    public static final int TA_INFOBOX_LAST = 2130837816;
    public static final int TA_DT_AB = 2130837817;
    public static final int TA_DT_AN = 2130837818;
    public static final int TA_DT_AB_ACT = 2130837819;
    public static final int TA_DT_AN_ACT = 2130837820;
    public static final int TA_DT_NOW = 2130837821;
    public static final int TA_GROUP = 2130837822;
    public static final int TA_GROUP_TOP = 2130837823;
    public static final int TA_GROUP_MEMBER = 2130837824;
    public static final int TA_GROUP_LAST = 2130837825;
    public static final int TA_GROUP_DETAIL_TOP = 2130837826;
    public static final int TA_GROUP_DETAIL_MEMBER = 2130837827;
    public static final int TA_GROUP_DETAIL_MEMBER_ODD = 2130837828;
    public static final int TA_GROUP_DETAIL_LAST = 2130837829;
    public static final int TA_EXPANDABLE = 2130837830;
    public static final int TA_EXPANDABLE_TOP = 2130837831;
    public static final int TA_EXPANDABLE_MEMBER = 2130837832;
    public static final int TA_EXPANDABLE_LAST = 2130837833;
    public static final int TA_LIST_TOP = 2130837834;
    public static final int TA_LIST_MEMBER = 2130837835;
    public static final int TA_LIST_LAST = 2130837836;
    public static final int TA_LIST_INFO = 2130837837;
    public static final int TA_LIST_BUTTON = 2130837838;
    public static final int TA_ANAB_CAPTION = 2130837839;
    public static final int TA_ANAB_INFO = 2130837840;
    public static final int TA_ANAB_ARR_MEMBER = 2130837841;
    public static final int TA_ANAB_ARR_MEMBER_ODD = 2130837842;
    public static final int TA_ANAB_ARR_TOP = 2130837843;
    public static final int TA_ANAB_ARR_TOP_ODD = 2130837844;
    public static final int TA_ANAB_ARR_LAST = 2130837845;
    public static final int TA_ANAB_ARR_LAST_ODD = 2130837846;
    public static final int TA_ANAB_ARR_ALONE = 2130837847;
    /**
     * TA_ANAB_DEP is 2130837812, just below TA_INFOBOX, not next to the suffixed TA_ANAB_DEP_
     * names that follow it. Those occupy 2130837848 to 2130837853, so a range over them leaves
     * TA_ANAB_DEP out.
     */
    public static final int TA_ANAB_DEP = 2130837812;
    public static final int TA_ANAB_DEP_MEMBER = 2130837848;
    public static final int TA_ANAB_DEP_MEMBER_ODD = 2130837849;
    public static final int TA_ANAB_DEP_TOP = 2130837850;
    public static final int TA_ANAB_DEP_LAST = 2130837851;
    public static final int TA_ANAB_DEP_LAST_ODD = 2130837852;
    public static final int TA_ANAB_DEP_ALONE = 2130837853;
    public static final int TA_WEBVIEW = 2130837854;
    /**
     * These five reach back into the start of the block. TA_BUTTON_TYPE1 and TA_BUTTON_TYPE2 are
     * 2130837798 and 2130837799, TA_SHOW is 2130837797, and TITLE and FOOTER are 2130837803 and
     * 2130837804.
     */
    public static final int TA_BUTTON_TYPE1 = 2130837798;
    public static final int TA_BUTTON_TYPE2 = 2130837799;
    public static final int TA_SHOW = 2130837797;
    public static final int TITLE = 2130837803;
    public static final int FOOTER = 2130837804;
    /**
     * From TA_HIM to the end, the 15 names again run in declaration order, 2130837855 to
     * 2130837869. TA_SHORTCUTS closes the block with its highest value.
     */
    public static final int TA_HIM = 2130837855;
    public static final int TA_HIM_MEMBER = 2130837856;
    public static final int TA_HIM_LAST = 2130837857;
    /**
     * These match the lowercase fav_legend names only in spelling; the values differ.
     * FAV_LEGEND_TOP is 2130837859, while fav_legend_top is 2130837645.
     */
    public static final int FAV_LEGEND = 2130837858;
    public static final int FAV_LEGEND_TOP = 2130837859;
    public static final int FAV_LEGEND_LAST = 2130837860;
    public static final int TA_RADAR = 2130837861;
    public static final int TA_CONNECTION_TOP = 2130837862;
    public static final int TA_CONNECTION_MIDDLE = 2130837863;
    public static final int TA_CONNECTION_BOTTOM = 2130837864;
    public static final int TA_PRODFILTER = 2130837865;
    public static final int TA_PRODUCTS = 2130837866;
    public static final int TA_POIS = 2130837867;
    public static final int TA_SHORTCUT_INPUT = 2130837868;
    public static final int TA_SHORTCUTS = 2130837869;
}
