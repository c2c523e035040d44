package com.calmeria.work;

public final class R {
    private R() {
    }

    public static final class color {
        public static int page_background = 0x7f020006;

        private color() {
        }
    }

    public static final class drawable {
        public static int empty_splash = 0x7f040000;
        public static int gtx_launcher_foreground = 0x7f040001;
        public static int gtx_launcher_legacy = 0x7f040002;
        public static int gtx_mark = 0x7f040003;
        public static int gtx_notification = 0x7f040004;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {
        }
    }
}
