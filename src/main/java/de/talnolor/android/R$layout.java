/*
 * Defines 27 int constants whose values rise by one in declaration order, from content_view at
 * 2130903040 to widget_entry_dep_odd_last at 2130903066. The order is not strictly alphabetical,
 * since talnolor_load and talnolor_start come before home_screen. A value is 2130903040 plus the
 * field's position here: home_screen is the eighth, so it is 2130903040 + 7 = 2130903047.
 */
package de.talnolor.android;

public final class R$layout {
    public static final int content_view = 2130903040;
    public static final int hacon_dropdown_item_large = 2130903041;
    public static final int hacon_dropdown_item_medium = 2130903042;
    public static final int hacon_dropdown_item_small = 2130903043;
    public static final int hacon_simple_list_item = 2130903044;
    public static final int talnolor_load = 2130903045;
    public static final int talnolor_start = 2130903046;
    public static final int home_screen = 2130903047;
    public static final int location_finder_activity = 2130903048;
    public static final int location_finder_result_item = 2130903049;
    public static final int location_finder_result_item_large = 2130903050;
    public static final int location_finder_result_item_small = 2130903051;
    public static final int location_finder_result_simple_item = 2130903052;
    public static final int map_bar = 2130903053;
    public static final int nav_bar = 2130903054;
    public static final int widget = 2130903055;
    public static final int widget_connection = 2130903056;
    /**
     * The widget_entry fields come in arr and dep sets of four, even and odd each with a _last
     * form. They sit at 2130903057–2130903060 and 2130903063–2130903066, with the two conn entries
     * in between.
     */
    public static final int widget_entry_arr_even = 2130903057;
    public static final int widget_entry_arr_even_last = 2130903058;
    public static final int widget_entry_arr_odd = 2130903059;
    public static final int widget_entry_arr_odd_last = 2130903060;
    public static final int widget_entry_conn = 2130903061;
    public static final int widget_entry_conn_elem = 2130903062;
    public static final int widget_entry_dep_even = 2130903063;
    public static final int widget_entry_dep_even_last = 2130903064;
    public static final int widget_entry_dep_odd = 2130903065;
    public static final int widget_entry_dep_odd_last = 2130903066;
}
