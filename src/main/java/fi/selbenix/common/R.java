package fi.selbenix.common;

public final class R {

    private R(){}

    public static final class color {
        public static int richieCommonCustomTabSecondaryToolbarColor = 2131099903;
        public static int richieCommonCustomTabToolbarColor = 2131099904;

        private color(){}
    }

    public static final class id {
        public static int tab_fragment_container = 2131296696;

        private id(){}
    }

    public static final class layout {
        public static int richie_tab_fragment = 2131493007;

        private layout(){}
    }

    public static final class string {
        public static int richie_http_event_device_type = 2131755144;
        public static int richiecommon_device_type = 2131755145;
        public static int ui_richie_no_internet_connection = 2131755294;

        private string(){}
    }
}
