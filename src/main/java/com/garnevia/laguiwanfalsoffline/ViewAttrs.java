package com.garnevia.laguiwanfalsoffline;

/** The attribute arrays that the app's custom views read. */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** 0 aspectMode (flags), 1 heightRatio, 2 parentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
