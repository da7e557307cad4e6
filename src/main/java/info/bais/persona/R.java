package info.bais.persona;

public final class R {
    private R() {}

    public static final class color {
        public static int sfondo = 2131034877;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int ic_launcher_monochrome = 2131165331;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class style {
        public static int Tema = 2131755411;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }

    public static final class string {
        public static int app_name             = 2131689503;
        public static int aggiornamento_titolo = 2131689500;
        public static int aggiornamento_corpo  = 2131689499;
        public static int scarica              = 2131689640;
        public static int non_ora              = 2131689632;
        public static int annulla              = 2131689502;
        public static int permesso_titolo      = 2131689639;
        public static int permesso_corpo       = 2131689638;
        public static int apri_impostazioni    = 2131689505;
        public static int download_in_corso    = 2131689523;

        private string() {}
    }
}
