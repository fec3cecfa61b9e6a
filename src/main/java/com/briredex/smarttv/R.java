package com.briredex.smarttv;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int blue_btn=0x7f020000;
        public static final int bottom_graphic=0x7f020001;
        public static final int bottom_row=0x7f020002;
        public static final int bottom_table_cell_selected=0x7f020003;
        public static final int bottom_table_cell_unselected=0x7f020004;
        public static final int button=0x7f020005;
        public static final int button_selected=0x7f020006;
        public static final int button_unselected=0x7f020007;
        public static final int chevron=0x7f020008;
        public static final int directions=0x7f020009;
        public static final int event_details=0x7f02000a;
        public static final int facebook=0x7f02000b;
        public static final int grid_1=0x7f02000c;
        public static final int grid_2=0x7f02000d;
        public static final int here=0x7f02000e;
        public static final int icon=0x7f02000f;
        public static final int intel_logo_splash_page=0x7f020010;
        public static final int middle_row=0x7f020011;
        public static final int middle_table_cell_selected=0x7f020012;
        public static final int middle_table_cell_unselected=0x7f020013;
        public static final int name_tag=0x7f020014;
        public static final int name_tag_x_underline=0x7f020015;
        public static final int no_toggle=0x7f020016;
        public static final int product_details=0x7f020017;
        public static final int smart_tv_logo_splash_page=0x7f020018;
        public static final int splash=0x7f020019;
        public static final int text_bg=0x7f02001a;
        public static final int text_box_bg=0x7f02001b;
        public static final int toolbar=0x7f02001c;
        public static final int top_graphic_logo=0x7f02001d;
        public static final int top_row=0x7f02001e;
        public static final int top_table_cell_selected=0x7f02001f;
        public static final int top_table_cell_unselected=0x7f020020;
        public static final int twitter=0x7f020021;
        public static final int yes_toggle=0x7f020022;
        public static final int youtube=0x7f020023;
    }
    public static final class id {
        public static final int allSetText=0x7f050000;
        public static final int comedyButton=0x7f05001f;
        public static final int directions_button=0x7f05000c;
        public static final int done_text=0x7f050001;
        public static final int editText1=0x7f050004;
        public static final int editText2=0x7f050006;
        public static final int emailText=0x7f05001b;
        public static final int enterButton=0x7f050016;
        public static final int event_button=0x7f05000a;
        public static final int facebook_button=0x7f05000f;
        public static final int foodButton=0x7f050027;
        public static final int hereTableRow=0x7f05000d;
        public static final int here_button=0x7f05000e;
        public static final int moreButton=0x7f050002;
        public static final int moviesButton=0x7f050021;
        public static final int musicButton=0x7f050023;
        public static final int nameArea=0x7f050019;
        public static final int nameText=0x7f05001a;
        public static final int personalized_text=0x7f050008;
        public static final int product_button=0x7f05000b;
        public static final int rowImage=0x7f050013;
        public static final int rowText=0x7f050014;
        public static final int rowText1=0x7f050003;
        public static final int rowText2=0x7f050005;
        public static final int setupButton=0x7f050009;
        public static final int setupButton1=0x7f050012;
        public static final int setupText=0x7f050015;
        public static final int setup_privacy_button=0x7f050018;
        public static final int sportsButton=0x7f05001d;
        public static final int switchLabel1=0x7f05001c;
        public static final int switchLabel2=0x7f05001e;
        public static final int switchLabel3=0x7f050020;
        public static final int switchLabel4=0x7f050022;
        public static final int switchLabel5=0x7f050024;
        public static final int switchLabel6=0x7f050026;
        public static final int textrowText=0x7f050028;
        public static final int toolbar=0x7f050017;
        public static final int topText=0x7f050007;
        public static final int tvrowText1=0x7f050029;
        public static final int tvrowText2=0x7f05002b;
        public static final int tvrowToggle1=0x7f05002a;
        public static final int tvrowToggle2=0x7f05002c;
        public static final int tvshowsButton=0x7f050025;
        public static final int twitter_button=0x7f050011;
        public static final int youtube_button=0x7f050010;
        public static final int webactivityview=0x7f05002d;
        public static final int wv=0x7f05002e;
    }
    public static final class layout {
        public static final int alldone=0x7f030000;
        public static final int inforow1=0x7f030001;
        public static final int inforow2=0x7f030002;
        public static final int main=0x7f030003;
        public static final int row=0x7f030004;
        public static final int setup=0x7f030005;
        public static final int setup1=0x7f030006;
        public static final int splash1=0x7f030007;
        public static final int textrow=0x7f030008;
        public static final int tvrow=0x7f030009;
        public static final int webview=0x7f03000a;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int main_no_items=0x7f040002;
        public static final int setupText=0x7f040005;
        public static final int smarttext=0x7f040004;
        public static final int smarttv=0x7f040003;
    }
}
