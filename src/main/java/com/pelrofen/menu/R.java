package com.pelrofen.menu;

public final class R {
    public static final class color {
        public static final int bg_menu_black_style = 2131165203;
        public static final int bg_menu_item_normal = 2131165202;
        public static final int bg_menu_item_selected = 2131165201;
        public static final int divider_menu_blak_style = 2131165204;
        public static final int page_list_divider = 2131165206;
        public static final int page_list_item_note_background = 2131165205;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296256;
        public static final int activity_vertical_margin = 2131296257;
        public static final int popup_menu_item_height = 2131296258;
        public static final int popup_menu_item_text_padding = 2131296259;
        public static final int popup_menu_item_text_size = 2131296262;
        public static final int popup_menu_min_width = 2131296261;
        public static final int popup_menu_offset = 2131296260;
    }

    public static final class drawable {
        public static final int cm_list_selector_default = 2130837625;
        public static final int ic_launcher = 2130837846;
        public static final int list_divider_holo_dark = 2130837849;
        public static final int list_divider_holo_light = 2130837850;
        public static final int menu_dropdown_panel_holo_dark = 2130837853;
        public static final int menu_dropdown_panel_holo_light = 2130837854;
        public static final int popmenu_frame = 2130837866;
        public static final int popmenu_selector_bg = 2130837867;
    }

    public static final class id {
        public static final int left_bottom = 2131492881;
        public static final int left_top = 2131492883;
        public static final int popup_menu_listview = 2131493106;
        public static final int right_bottom = 2131492880;
        public static final int right_top = 2131492882;
        public static final int title = 2131493105;
    }

    public static final class layout {
        public static final int activity_main = 2130903045;
        public static final int popup_list_menu_item = 2130903073;
        public static final int popup_list_menu_listview = 2130903074;
    }

    public static final class string {
        public static final int action_settings = 2131230795;
        public static final int app_name = 2131230794;
        public static final int hello_world = 2131230796;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361792;
        public static final int AppTheme = 2131361793;
    }
}
