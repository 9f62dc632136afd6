/*
 * Assigns 63 distinct int constants that cover 2132410368 through 2132410430 with no gaps. Names
 * are declared in plain character order, uppercase before lowercase, which is why LinearLayout01
 * comes first. The values follow a different order, so neither position nor neighbours predict a
 * number. Because these are constant variables, the values are compiled into every class that
 * reads them.
 */
package de.talnolor.android;

public final class R$id {
    /**
     * Declared first, yet its value, 2132410381, sits mid-range. It differs from linearLayout1 and
     * linearLayout2 only in case and digits, and Java keeps all three as separate fields.
     */
    public static final int LinearLayout01 = 2132410381;
    public static final int activity_indicator = 2132410384;
    public static final int background = 2132410428;
    public static final int bigtitle = 2132410392;
    public static final int buttonDel = 2132410374;
    public static final int buttonMic = 2132410375;
    public static final int content_field = 2132410403;
    public static final int edittextSearch = 2132410373;
    public static final int gridviewIcons = 2132410380;
    /**
     * Holds the lowest value, 2132410368, and hacon_simple_list_item follows at 2132410369.
     * R$layout has a field with that same name and the unrelated value 2130903044.
     */
    public static final int hacon_simple_dropdown_item_1line = 2132410368;
    public static final int hacon_simple_list_item = 2132410369;
    /**
     * icon and title also exist in R$drawable, as 2130837653 and 2130837752. Only the qualifying
     * class decides which value a reference yields.
     */
    public static final int icon = 2132410391;
    public static final int icon1 = 2132410382;
    public static final int info_button = 2132410395;
    public static final int input_view = 2132410383;
    /**
     * linearLayout1 is 2132410419 and linearLayout2 is 2132410418, so the digit in the name runs
     * opposite to the value.
     */
    public static final int linearLayout1 = 2132410419;
    public static final int linearLayout2 = 2132410418;
    public static final int listviewFavorites = 2132410377;
    public static final int map_current_pos = 2132410397;
    public static final int map_live = 2132410399;
    public static final int map_mapmode = 2132410396;
    public static final int map_products = 2132410402;
    public static final int map_stations = 2132410398;
    public static final int map_zoom_in = 2132410401;
    public static final int map_zoom_out = 2132410400;
    public static final int message = 2132410389;
    public static final int navBar = 2132410404;
    /**
     * Highest value in the class, 2132410430. secondaryProgress is one below it, and background
     * two below.
     */
    public static final int progress = 2132410430;
    public static final int progress_load = 2132410370;
    public static final int progress_start = 2132410372;
    public static final int progressbarFavorites = 2132410376;
    public static final int result_list = 2132410390;
    public static final int search_button = 2132410385;
    public static final int secondaryProgress = 2132410429;
    public static final int stations_from_map_button = 2132410386;
    public static final int stations_nearby_button = 2132410387;
    public static final int stations_voice_search = 2132410388;
    public static final int subtitle = 2132410394;
    public static final int text_load = 2132410371;
    public static final int textviewFavorites = 2132410378;
    public static final int textviewFavoritesEmpty = 2132410379;
    public static final int title = 2132410393;
    public static final int widget_conn_list = 2132410424;
    public static final int widget_default_text = 2132410412;
    public static final int widget_delay = 2132410414;
    public static final int widget_direction = 2132410417;
    public static final int widget_end_time = 2132410422;
    public static final int widget_gleis = 2132410423;
    public static final int widget_line_icon = 2132410415;
    public static final int widget_member_layout = 2132410411;
    public static final int widget_name = 2132410416;
    public static final int widget_rt_icon = 2132410425;
    public static final int widget_rt_text = 2132410426;
    public static final int widget_start_delay = 2132410421;
    public static final int widget_start_time = 2132410420;
    public static final int widget_top_image = 2132410410;
    public static final int widget_top_layout = 2132410405;
    public static final int widget_top_location = 2132410406;
    public static final int widget_top_progress = 2132410408;
    public static final int widget_top_refresh = 2132410409;
    public static final int widget_top_update = 2132410407;
    public static final int widget_train_name = 2132410427;
    public static final int widget_update = 2132410413;
}
