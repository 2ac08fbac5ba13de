package com.obretor.colloa.colloa;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int back=0x7f020001;
        public static final int bottom_bar=0x7f020002;
        public static final int home=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int link=0x7f020005;
        public static final int logo=0x7f020006;
        public static final int menu=0x7f020007;
        public static final int more=0x7f020008;
        public static final int nav=0x7f020009;
        public static final int refresh=0x7f02000a;
        public static final int setting=0x7f02000b;
        public static final int titleback=0x7f02000c;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f08000e;
        public static final int TextView01=0x7f080000;
        public static final int TextView02=0x7f080002;
        public static final int TextView04=0x7f080001;
        public static final int TextView05=0x7f080003;
        public static final int bar_buttom=0x7f080007;
        public static final int btn_add=0x7f08001a;
        public static final int btn_back=0x7f08000d;
        public static final int btn_home=0x7f08000a;
        public static final int btn_menu=0x7f080017;
        public static final int btn_more=0x7f08001b;
        public static final int btn_nav=0x7f080009;
        public static final int btn_refresh=0x7f08000c;
        public static final int btn_set=0x7f080008;
        public static final int btn_titleback=0x7f080016;
        public static final int edit_server=0x7f08000f;
        public static final int image_home=0x7f08000b;
        public static final int progressBar=0x7f080006;
        public static final int textview_title=0x7f080018;
        public static final int title=0x7f080019;
        public static final int txt_help1=0x7f080010;
        public static final int txt_help2=0x7f080011;
        public static final int txt_help3=0x7f080012;
        public static final int txt_help4=0x7f080013;
        public static final int txt_help5=0x7f080014;
        public static final int view_status=0x7f080015;
        public static final int webView=0x7f080004;
        public static final int welcomeImg=0x7f080005;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int buttom_layout=0x7f030002;
        public static final int setting_dialog=0x7f030003;
        public static final int view_status=0x7f030004;
        public static final int welcome=0x7f030005;
    }
    public static final class raw {
        public static final int test=0x7f040000;
    }
    public static final class string {
        public static final int about_str1=0x7f060017;
        public static final int about_title=0x7f060014;
        public static final int about_title1=0x7f060015;
        public static final int about_ver=0x7f060016;
        public static final int account=0x7f06000d;
        public static final int action_about=0x7f060004;
        public static final int action_back=0x7f060003;
        public static final int action_menu=0x7f060005;
        public static final int action_more=0x7f060006;
        public static final int action_quit=0x7f060002;
        public static final int action_refresh=0x7f060000;
        public static final int action_settings=0x7f060001;
        public static final int app_name=0x7f060007;
        public static final int auto_logon=0x7f060009;
        public static final int btn_cancel=0x7f060010;
        public static final int btn_logon=0x7f06000f;
        public static final int chooser_msg1=0x7f06002a;
        public static final int down_msg1=0x7f060021;
        public static final int down_msg2=0x7f060022;
        public static final int down_msg3=0x7f060023;
        public static final int down_msg4=0x7f060024;
        public static final int down_msg5=0x7f060025;
        public static final int down_msg6=0x7f060026;
        public static final int down_msg7=0x7f060027;
        public static final int down_msg8=0x7f060028;
        public static final int down_msg9=0x7f060029;
        public static final int frozen_msg1=0x7f06002e;
        public static final int menu_info=0x7f060013;
        public static final int notify_context=0x7f06002c;
        public static final int notify_ticker=0x7f06002d;
        public static final int notify_title=0x7f06002b;
        public static final int ps=0x7f06000e;
        public static final int radViewPhone=0x7f060011;
        public static final int radViewStandard=0x7f060012;
        public static final int remember_ps=0x7f060008;
        public static final int set_help1=0x7f06000b;
        public static final int set_help2=0x7f06000c;
        public static final int set_url=0x7f06000a;
        public static final int str_cancel=0x7f06001a;
        public static final int str_dbclickquit=0x7f06001b;
        public static final int str_errmsg1=0x7f06001e;
        public static final int str_errmsg2=0x7f06001f;
        public static final int str_errmsg3=0x7f060020;
        public static final int str_errtitle=0x7f06001d;
        public static final int str_msg1=0x7f06001c;
        public static final int str_ok=0x7f060019;
        public static final int str_set=0x7f060018;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int MyDialogStyleBottom=0x7f070002;
    }
}
