package com.app.nowandroidapplive.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decoding and scaling of pictures to a wanted size.
 */
public class ScalingUtilities {

    /** How a picture is brought to the wanted size. */
    public enum ScalingLogic {
        /** The whole picture fits within the wanted size, keeping its aspect ratio. */
        FIT
    }

    /**
     * Decodes the image file at {@code path}, sampled down by the largest power of two that still
     * leaves the picture at least as large as the fitted size. The result is thus near the wanted
     * size but may exceed it (up to twice): createScaledBitmap brings it within. A picture
     * already smaller than the wanted size is decoded whole. Returns null when the file cannot be
     * decoded.
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight,
                dstWidth, dstHeight, scalingLogic);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns {@code unscaledBitmap} scaled, with filtering, to the largest size that fits within
     * {@code dstWidth} x {@code dstHeight} and keeps its aspect ratio. The given bitmap is left
     * as it is.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        int srcWidth = unscaledBitmap.getWidth();
        int srcHeight = unscaledBitmap.getHeight();
        int width;
        int height;
        if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
            // Wider than the box: the width is the limit.
            width = dstWidth;
            height = Math.round((float) dstWidth * srcHeight / srcWidth);
        } else {
            height = dstHeight;
            width = Math.round((float) dstHeight * srcWidth / srcHeight);
        }
        return Bitmap.createScaledBitmap(unscaledBitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /**
     * The largest power of two by which the picture can be divided while its limiting side (the
     * one that decides the fit) stays at least the wanted length; 1 when the size is unknown or
     * already small enough.
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
            ScalingLogic scalingLogic) {
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return 1;
        }
        int src;
        int dst;
        if ((float) srcWidth / srcHeight > (float) dstWidth / dstHeight) {
            src = srcWidth;
            dst = dstWidth;
        } else {
            src = srcHeight;
            dst = dstHeight;
        }
        int sampleSize = 1;
        while (src / (sampleSize * 2) >= dst) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
