package com.app.inboxhr;

/**
 * Attribute arrays of the app's custom views, read by index with obtainStyledAttributes. The
 * generated R.styleable arrays hold the attributes in the order those views read them.
 */
public class StyleableAttributes {

    public static class Styleables {
        // 0 blur radius
        public static int[] BlurView = R.styleable.BlurView;
        // 0 shadow, 1 front colour, 2 back colour, 3 title, 4 title size, 5 title colour,
        // 6 subtitle, 7 subtitle colour, 8 stroke width
        public static int[] CircularProgressBar = R.styleable.CircularProgressBar;
    }
}
