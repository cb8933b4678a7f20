package my.pelvafen.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int EditText1=0x7f060003;
        public static final int TextView1=0x7f060002;
        public static final int TextView2=0x7f060001;
        public static final int openConfiguration=0x7f060006;
        public static final int ratingBar1=0x7f060000;
        public static final int spinner1=0x7f060004;
        public static final int wakeOnWan=0x7f060007;
        public static final int webview=0x7f060005;
    }
    public static final class layout {
        public static final int comment=0x7f030000;
        public static final int configuration=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class menu {
        public static final int main_menu=0x7f050000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
