package com.welvavex.mutualaid;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_brand_icon = 0x7f040000;
        public static int news_hero = 0x7f040027;
        public static int ic_add = 0x7f04000e;
        public static int ic_back = 0x7f04000f;
        public static int ic_more = 0x7f04001d;
        public static int ic_chevron = 0x7f040018;
        public static int ic_chat = 0x7f040017;
        public static int ic_contacts = 0x7f040019;
        public static int ic_news = 0x7f04001f;
        public static int ic_mine = 0x7f04001c;
        public static int ic_search = 0x7f040021;
        public static int ic_voice_soft = 0x7f040026;
        public static int ic_smile_soft = 0x7f040024;
        public static int ic_more_soft = 0x7f04001e;
        public static int ic_send_white = 0x7f040023;
        public static int ic_gallery_soft = 0x7f04001a;
        public static int ic_camera_soft = 0x7f040016;
        public static int ic_video_soft = 0x7f040025;
        public static int ic_phone_soft = 0x7f040020;
        public static int ic_mic_soft = 0x7f04001b;
        public static int ic_send = 0x7f040022;
        public static int avatar_group = 0x7f040007;
        public static int avatar_assistant = 0x7f040001;
        public static int avatar_du = 0x7f040005;
        public static int avatar_chen = 0x7f040002;
        public static int avatar_tian = 0x7f04000c;
        public static int avatar_guan = 0x7f040009;
        public static int avatar_gu = 0x7f040008;
        public static int avatar_liu = 0x7f04000b;
        public static int avatar_gao = 0x7f040006;
        public static int avatar_zeng = 0x7f04000d;
        public static int avatar_guan_yu = 0x7f04000a;
        public static int avatar_default_group = 0x7f040003;
        public static int avatar_default_person = 0x7f040004;
        public static int qr_sample = 0x7f040035;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int primary = 0x7f020009;
        public static int primary_dark = 0x7f02000a;
        public static int primary_soft = 0x7f02000b;
        public static int page_bg = 0x7f020008;
        public static int card_bg = 0x7f020004;
        public static int text_primary = 0x7f02000c;
        public static int text_secondary = 0x7f02000d;
        public static int line = 0x7f020005;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
}
