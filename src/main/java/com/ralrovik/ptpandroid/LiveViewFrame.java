/*
 * Holds one live view frame: its bitmap, an active flag, focus boxes, frame size and offset, one
 * focus rectangle, per-point focus arrays and a dot color. The constructor is package-private, so
 * only this package builds frames, and no setters exist after construction.
 */
package com.ralrovik.ptpandroid;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A live view frame with its bitmap and focus data.
 */
public class LiveViewFrame {
    /**
     * A color value that is stored as given in the constructor and returned by getDotColor.
     */
    public enum DotColor {
        White,
        Green,
        Red
    }

    /**
     * Mutable record with public fields: a float score and weight, plus an integer x and y.
     */
    public static class FocusBox {
        public float score;
        public float weight;
        public int x;
        public int y;
    }

    private Bitmap bitmap;
    private boolean active;
    private ArrayList<FocusBox> focusBoxes;

    private int frameWidth;
    private int frameHeight;
    private int offsetX;
    private int offsetY;
    private int focusX;
    private int focusY;
    private int focusWidth;
    private int focusHeight;
    /**
     * These four arrays are stored as passed; nothing here relates their lengths.
     */
    private int[] focusXs;
    private int[] focusYs;
    private int[] sizeValues;
    private int[] scores;
    private LiveViewFrame.DotColor dotColor;

    LiveViewFrame(Bitmap bitmap, boolean active, ArrayList<FocusBox> focusBoxes,
                  int frameWidth, int frameHeight, int offsetX, int offsetY, int focusX, int focusY, int focusWidth, int focusHeight,
                  int[] focusXs, int[] focusYs, int[] sizeValues, int[] scores, LiveViewFrame.DotColor dotColor) {
        // The list and the arrays are kept by reference, not copied, and the getters return those
        // same objects. Changes made by whoever holds them therefore show up in this frame.
        this.bitmap = bitmap;
        this.active = active;
        this.focusBoxes = focusBoxes;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.focusX = focusX;
        this.focusY = focusY;
        this.focusWidth = focusWidth;
        this.focusHeight = focusHeight;
        this.focusXs = focusXs;
        this.focusYs = focusYs;
        this.sizeValues = sizeValues;
        this.scores = scores;
        this.dotColor = dotColor;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public ArrayList<FocusBox> getFocusBoxes() {
        return focusBoxes;
    }

    public DotColor getDotColor() {
        return dotColor;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int[] getScores() {
        return scores;
    }

    public int[] getFocusXs() {
        return focusXs;
    }

    public int[] getSizeValues() {
        return sizeValues;
    }

    public int[] getFocusYs() {
        return focusYs;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFocusX() {
        return focusX;
    }

    public int getFocusY() {
        return focusY;
    }

    public int getFocusWidth() {
        return focusWidth;
    }

    public int getFocusHeight() {
        return focusHeight;
    }

    public boolean isActive() {
        return active;
    }


}
