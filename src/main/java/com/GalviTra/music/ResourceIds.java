package com.GalviTra.music;

/**
 * The resource ids that the views read, as aapt makes them in R.
 */
final class ResourceIds {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
