package one.pivinko.radio;

public final class R {
    public static final class style {
        private style() {}
        public static int Theme_Play2 = 2131296271;
    }
    private R() {}
}
