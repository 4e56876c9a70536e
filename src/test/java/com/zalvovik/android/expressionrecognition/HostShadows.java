package com.zalvovik.android.expressionrecognition;

import android.provider.MediaStore;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Shadows for what the desktop JVM lacks, named in robolectric.properties. */
public class HostShadows {

    /** Replaces Robolectric's own shadow, which returns a blank bitmap whatever the photo. */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaStoreImagesMedia {
    }

    /** Keeps GifImageView off its native decoder: it shows the GIF as a plain ImageView. */
    @Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
    public static class GifViewUtils {
        @Implementation
        protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
            return false;
        }
    }
}
