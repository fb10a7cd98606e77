/*
 * Holds one launchable activity's native width and height and fits it to a screen. fit swaps the
 * screen's sides when orientations differ, then computes a uniform scale and centering offsets.
 * getQualityIndex maps the resulting upscale onto ScreenAdapter's quality levels. Only fit writes
 * the scale and offset fields, so they keep earlier values (initially zero) when the entry is
 * larger than the screen.
 */
package com.solsatra.android.wrapper;

import android.util.Log;

final class ActivityEntry {
    public String activityClass;
    public float  scaleX     = 0.0F;
    public float  scaleY     = 0.0F;
    public int    translateX = 0;
    public int    translateY = 0;
    public int    width;
    public int    height;

    public ActivityEntry() {}

    public ActivityEntry(String activityClass, int width, int height) {
        this.activityClass = activityClass;
        this.width = width;
        this.height = height;
    }

    public final void fit(int screenW, int screenH, boolean scaleToFit) {
        int availableWidth = screenW;
        int availableHeight = screenH;
        // Swaps the available sides unless screen and entry are both strictly landscape or both
        // strictly portrait; e.g. a 480x800 screen with an 800x480 entry is treated as 800x480.
        if (((screenW <= screenH) || (width <= height))
                && ((screenW >= screenH) || (width >= height))) {
            availableWidth = screenH;
            availableHeight = screenW;
        }
        if ((width <= availableWidth) && (height <= availableHeight)) {
            if (scaleToFit) {
                scaleX = ((float) availableWidth / width);
                scaleY = ((float) availableHeight / height);
            } else {
                scaleY = 1.0F;
                scaleX = 1.0F;
            }
            // Scales further apart than the tolerance both become the smaller one: 800x480 on
            // 1280x720 gives 1.6 and 1.5, both become 1.5, then TX=(1280-1200)/2=40 and TY=0.
            if (!(Math.abs(scaleX - scaleY) <= ScreenAdapter.scaleTolerance)) {
                if (scaleX > scaleY)
                    scaleX = scaleY;
                else if (scaleX < scaleY)
                    scaleY = scaleX;
            }
            translateX = ((int) ((availableWidth - (width * scaleX)) / 2.0F));
            translateY = ((int) ((availableHeight - (height * scaleY)) / 2.0F));
            Log.d("MultipleScreen", "setTo " + activityClass + " W=" + width + " H=" + height + " SW=" + scaleX
                    + " SH=" + scaleY + " TX=" + translateX + " TY=" + translateY);
        }
    }

    /**
     * Returns the first i where the upscale (scaleX minus 1) lies between level i-1 and level i,
     * taken as fractions; with levels 0, 25, 50, scaleX 1.2 gives 0.2 and index 1. A scaleX below
     * 1, including an unfitted 0, uses 100 instead.
     */
    public final int getQualityIndex() {
        float upscale;
        if (scaleX < 1.0F) {
            upscale = 100.0F;
        } else {
            upscale = scaleX - 1.0F;
        }
        Log.d("MultipleScreen", "QualityScale inscrease " + upscale);
        int i = 0;
        while (i < ScreenAdapter.qualityLevels.length) {
            float lowerBound = 0;
            if (i != 0)
                lowerBound = ScreenAdapter.qualityLevels[(i - 1)] / 100.0F;
            if ((upscale >= lowerBound) && (upscale <= ScreenAdapter.qualityLevels[i] / 100.0F)) {
                Log.d("MultipleScreen", "Quality" + activityClass + " Quality=" + i);
                return i;
            }
            i++;
        }
        Log.d("MultipleScreen", "Center" + activityClass + " center");
        return ScreenAdapter.qualityLevels.length;
    }
}
