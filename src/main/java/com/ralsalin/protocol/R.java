package com.ralsalin.protocol;

        public final class R {
        private R() {}
        public static final class font {

            public static int jiangcheng_yuanti = 0x7f090000;

            private font() {}
        }
        public static final class drawable {
            public static int flame_broken = 0x7f0800ec;
            public static int flame_danger = 0x7f0800ed;
            public static int flame_done = 0x7f0800ee;
            public static int flame_normal = 0x7f0800ef;
            public static int hk_1_d_1=0x7f0800f2;
            public static int hk_1_d_2=0x7f0800f3;
            public static int hk_1_d_4=0x7f0800f4;
            public static int hk_1_d_5=0x7f0800f5;
            public static int hk_1_w_1=0x7f0800f6;
            public static int hk_1_w_2=0x7f0800f7;
            public static int hk_1_w_3=0x7f0800f8;
            public static int hk_1_w_4=0x7f0800f9;
            public static int hk_1_w_5=0x7f0800fa;
            public static int hk_2_d_1=0x7f0800fb;
            public static int hk_2_d_2=0x7f0800fc;
            public static int hk_2_d_3=0x7f0800fd;
            public static int hk_2_d_4=0x7f0800fe;
            public static int hk_2_d_5=0x7f0800ff;
            public static int hk_2_w_1=0x7f080100;
            public static int hk_2_w_2=0x7f080101;
            public static int hk_2_w_3=0x7f080102;
            public static int hk_2_w_4=0x7f080103;
            public static int hk_2_w_5=0x7f080104;
            public static int hk_3_d_1=0x7f080105;
            public static int hk_3_d_2=0x7f080106;
            public static int hk_3_d_3=0x7f080107;
            public static int hk_3_d_4=0x7f080108;
            public static int hk_3_d_5=0x7f080109;
            public static int hk_3_w_1=0x7f08010a;
            public static int hk_3_w_2=0x7f08010b;
            public static int hk_3_w_3=0x7f08010c;
            public static int hk_3_w_4=0x7f08010d;
            public static int hk_3_w_5=0x7f08010e;
            public static int hk_4_1=0x7f08010f;
            public static int hk_4_2=0x7f080110;
            public static int hk_4_3=0x7f080111;
            public static int hk_5_d_1=0x7f080112;
            public static int hk_5_d_2=0x7f080113;
            public static int hk_5_d_3=0x7f080114;
            public static int hk_5_d_4=0x7f080115;
            public static int hk_5_d_5=0x7f080116;
            public static int hk_5_w_1=0x7f080117;
            public static int hk_5_w_2=0x7f080118;
            public static int hk_5_w_3=0x7f080119;
            public static int hk_5_w_4=0x7f08011a;
            public static int hk_5_w_5=0x7f08011b;
            public static int hk_6_d_1=0x7f08011c;
            public static int hk_6_d_2=0x7f08011d;
            public static int hk_6_d_3=0x7f08011e;
            public static int hk_6_d_4=0x7f08011f;
            public static int hk_6_d_5=0x7f080120;
            public static int hk_6_w_1=0x7f080121;
            public static int hk_6_w_2=0x7f080122;
            public static int hk_6_w_3=0x7f080123;
            public static int hk_6_w_4=0x7f080124;
            public static int hk_6_w_5=0x7f080125;
            public static int hk_login_d_1=0x7f080126;
            public static int hk_login_d_2=0x7f080127;
            public static int hk_login_w_1=0x7f080128;
            public static int hk_login_w_2=0x7f080129;
            public static int hk_plan_d_1=0x7f08012a;
            public static int hk_plan_d_2=0x7f08012b;
            public static int hk_plan_w_1=0x7f08012c;
            public static int hk_plan_w_2=0x7f08012d;

            public static int ic_launcher_background = 0x7f08013a;

            public static int splash = 0x7f0801db;
            public static int w_n1_v1=0x7f0801df;
            public static int w_n1_v2=0x7f0801e0;
            public static int w_n1_v3=0x7f0801e1;
            public static int w_n2_v1=0x7f0801e2;
            public static int w_n2_v2=0x7f0801e3;
            public static int w_n2_v3=0x7f0801e4;
            public static int w_n3_v1=0x7f0801e5;
            public static int w_n3_v2=0x7f0801e6;
            public static int w_n3_v3=0x7f0801e7;
            public static int w_n4_v1=0x7f0801e8;
            public static int w_n4_v2=0x7f0801e9;
            public static int w_n4_v3=0x7f0801ea;
            public static int w_n5_v1=0x7f0801eb;
            public static int w_n5_v2=0x7f0801ec;
            public static int w_n5_v3=0x7f0801ed;
            public static int w_s10_v1=0x7f0801ee;
            public static int w_s10_v2=0x7f0801ef;
            public static int w_s10_v3=0x7f0801f0;
            public static int w_s11_v1=0x7f0801f1;
            public static int w_s11_v2=0x7f0801f2;
            public static int w_s11_v3=0x7f0801f3;
            public static int w_s12_v1=0x7f0801f4;
            public static int w_s12_v2=0x7f0801f5;
            public static int w_s12_v3=0x7f0801f6;
            public static int w_s13_v1=0x7f0801f7;
            public static int w_s13_v2=0x7f0801f8;
            public static int w_s13_v3=0x7f0801f9;
            public static int w_s15_v1=0x7f0801fa;
            public static int w_s15_v2=0x7f0801fb;
            public static int w_s15_v3=0x7f0801fc;
            public static int w_s19_v1=0x7f0801fd;
            public static int w_s19_v2=0x7f0801fe;
            public static int w_s19_v3=0x7f0801ff;
            public static int w_s1_v1=0x7f080200;
            public static int w_s1_v2=0x7f080201;
            public static int w_s1_v3=0x7f080202;
            public static int w_s20_v1=0x7f080203;
            public static int w_s20_v2=0x7f080204;
            public static int w_s20_v3=0x7f080205;
            public static int w_s21_v1=0x7f080206;
            public static int w_s21_v2=0x7f080207;
            public static int w_s21_v3=0x7f080208;
            public static int w_s2_v1=0x7f080209;
            public static int w_s2_v2=0x7f08020a;
            public static int w_s2_v3=0x7f08020b;
            public static int w_s3_v1=0x7f08020c;
            public static int w_s3_v2=0x7f08020d;
            public static int w_s3_v3=0x7f08020e;
            public static int w_s4_v1=0x7f08020f;
            public static int w_s4_v2=0x7f080210;
            public static int w_s4_v3=0x7f080211;
            public static int w_s5_v1=0x7f080212;
            public static int w_s5_v2=0x7f080213;
            public static int w_s5_v3=0x7f080214;
            public static int w_s6_v1=0x7f080215;
            public static int w_s6_v2=0x7f080216;
            public static int w_s6_v3=0x7f080217;
            public static int w_s7_v1=0x7f080218;
            public static int w_s7_v2=0x7f080219;
            public static int w_s7_v3=0x7f08021a;
            public static int w_s8_v1=0x7f08021b;
            public static int w_s8_v2=0x7f08021c;
            public static int w_s8_v3=0x7f08021d;
            public static int w_s9_v1=0x7f08021e;
            public static int w_s9_v2=0x7f08021f;
            public static int w_s9_v3=0x7f080220;

            private drawable() {}
        }
        public static final class id {
            public static int widget_image = 0x7f0a0260;
            public static int widget_root = 0x7f0a0261;

            private id() {}
        }


        public static final class layout {
            public static int activity_main = 0x7f0d001e;
            public static int widget_image = 0x7f0d0091;

            private layout() {}
        }

        public static final class mipmap {
            public static int ic_launcher = 0x7f0f0001;
            public static int ic_launcher_background = 0x7f0f0002;
            public static int ic_launcher_foreground = 0x7f0f0003;
            public static int ic_launcher_round = 0x7f0f0004;

            private mipmap() {}
        }

        public static final class string {
            public static int app_name = 0x7f12001c;
            public static int custom_url_scheme = 0x7f120041;
            public static int package_name = 0x7f12010b;
            public static int title_activity_main = 0x7f120118;

            public static int widget_calories_desc = 0x7f120119;
            public static int widget_calories_name = 0x7f12011a;
            public static int widget_cycle_desc = 0x7f12011b;
            public static int widget_cycle_name = 0x7f12011c;
            public static int widget_nest_desc = 0x7f12011d;
            public static int widget_nest_name = 0x7f12011e;
            public static int widget_overview_desc = 0x7f12011f;
            public static int widget_overview_name = 0x7f120120;
            public static int widget_skincare_desc = 0x7f120121;
            public static int widget_skincare_name = 0x7f120122;
            public static int widget_water_desc = 0x7f120123;
            public static int widget_water_name = 0x7f120124;

            private string() {}
        }

        public static final class style {
            public static int AppTheme = 0x7f13000b;
            public static int AppTheme_NoActionBar = 0x7f13000c;
            public static int AppTheme_NoActionBarLaunch = 0x7f13000d;

            private style() {}
        }
        public static final class xml {
            public static int config = 0x7f150001;
            public static int file_paths = 0x7f150002;

            public static int widget_calories_info = 0x7f150009;
            public static int widget_cycle_info = 0x7f15000a;
            public static int widget_nest_info = 0x7f15000b;
            public static int widget_overview_info = 0x7f15000c;
            public static int widget_skincare_info = 0x7f15000d;
            public static int widget_water_info = 0x7f15000e;

            private xml() {}
        }
    }
