package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130837579;
        public static final int cardCornerRadius = 2130837580;
        public static final int cardElevation = 2130837581;
        public static final int cardMaxElevation = 2130837582;
        public static final int cardPreventCornerOverlap = 2130837583;
        public static final int cardUseCompatPadding = 2130837584;
        public static final int cardViewStyle = 2130837585;
        public static final int contentPadding = 2130837629;
        public static final int contentPaddingBottom = 2130837630;
        public static final int contentPaddingLeft = 2130837631;
        public static final int contentPaddingRight = 2130837632;
        public static final int contentPaddingTop = 2130837633;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2130968618;
        public static final int cardview_light_background = 2130968619;
        public static final int cardview_shadow_end_color = 2130968620;
        public static final int cardview_shadow_start_color = 2130968621;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131034192;
        public static final int cardview_default_elevation = 2131034193;
        public static final int cardview_default_radius = 2131034194;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131558414;
        public static final int CardView = 2131558566;
        public static final int CardView_Dark = 2131558567;
        public static final int CardView_Light = 2131558568;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        static {
            int[] iArr = new int[13];
            iArr[0] = 16843071;
            iArr[1] = 16843072;
            iArr[2] = 2130837579;
            iArr[3] = 2130837580;
            iArr[4] = 2130837581;
            iArr[5] = 2130837582;
            iArr[6] = 2130837583;
            iArr[7] = 2130837584;
            iArr[8] = 2130837629;
            iArr[9] = 2130837630;
            iArr[10] = 2130837631;
            iArr[11] = 2130837632;
            iArr[12] = 2130837633;
            CardView = iArr;
        }

        private styleable() {
        }
    }
}
