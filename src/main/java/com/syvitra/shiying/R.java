package com.syvitra.shiying;

public final class R {

    private R() {}

    public static final class id {
        private id() {}
        public static int root = 2131230864, scroll = 2131230866, hint = 2131230825;
        public static int back = 2131230782, input = 2131230835, btnPaste = 2131230792, btnClear = 2131230786;
        public static int btnParse = 2131230791, btnWebMode = 2131230793, parseSpin = 2131230856, status = 2131230891;
        public static int preview = 2131230857, cover = 2131230802, pTitle = 2131230854, pMeta = 2131230853, btnDownload = 2131230788;
        public static int btnLogin = 2131230789, done = 2131230811, webHolder = 2131230929, web = 2131230928, loading = 2131230841;
        public static int updateBanner = 2131230921;

        public static int title = 2131230913;
        public static int historyList = 2131230827;
        public static int historyEmpty = 2131230826;
        public static int btnMore = 2131230790;
        public static int btnClearHistory = 2131230787;
        public static int hCover = 2131230820, hTitle = 2131230823, hMeta = 2131230821, hStatus = 2131230822, dlBar = 2131230809, dlText = 2131230810;

    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357, activity_browser = 2131427356;
        public static int item_history = 2131427361;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 2131820544;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 2131165274, ic_fg = 2131165281, btn_red = 2131165272, card = 2131165273, input = 2131165282, btn_outline = 2131165267, progress_red = 2131165296;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131623964;

        public static int share_label = 2131623973;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131034145, surface = 2131034203, red = 2131034194, red_pressed = 2131034195, red_soft = 2131034196;
        public static int text = 2131034210, text2 = 2131034211, border = 2131034146, on_red = 2131034185, ic_bg = 2131034169;

        public static int ok = 2131034184, error = 2131034162, disabled = 2131034161;

    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131689477;
    }
}
