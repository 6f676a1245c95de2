package com.dalnoren.app;

public final class R {
    private R() { }

    public static final class string {
        public static int setup_title = 2131361808;
        public static int intro = 2131361806;
        public static int pick_folder = 2131361807;
        public static int already_extracted = 2131361792;
        public static int validating = 2131361811;
        public static int valid_extracting = 2131361810;
        public static int extracting_progress = 2131361805;
        public static int done_opening = 2131361793;
        public static int error_prefix = 2131361804;
        public static int err_open_folder = 2131361801;
        public static int err_not_fh = 2131361799;
        public static int err_bad_package = 2131361794;
        public static int err_missing_core = 2131361797;
        public static int err_version = 2131361802;
        public static int err_not_mv = 2131361800;
        public static int err_mkdir = 2131361798;
        public static int err_index = 2131361796;
        public static int err_extract = 2131361795;
        public static int err_write = 2131361803;

        private string() { }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837506;

        private color() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296258;
        public static int ic_launcher_foreground = 2131296257;

        private mipmap() { }
    }
}
