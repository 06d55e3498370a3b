// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/**
 * Where and how the chart lists its colors with their labels. Sizes and spaces are in dp; the chart
 * lays the items out and draws them.
 */
public class Legend extends ComponentBase {

    public enum LegendHorizontalAlignment {
        LEFT,
        RIGHT
    }

    public enum LegendVerticalAlignment {
        TOP,
        BOTTOM
    }

    public enum LegendOrientation {
        HORIZONTAL,
        VERTICAL
    }

    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mDrawInside;
    private boolean mWordWrapEnabled;
    private float mFormSize = 8f;
    private float mFormToTextSpace = 5f;
    private float mXEntrySpace = 6f;
    private float mYEntrySpace = 0f;

    public Legend() {
        mYOffset = 3f;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return mHorizontalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return mVerticalAlignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    public LegendOrientation getOrientation() {
        return mOrientation;
    }

    /** Inside: drawn over the chart; otherwise the chart leaves room for it. */
    public void setDrawInside(boolean drawInside) {
        mDrawInside = drawInside;
    }

    public boolean isDrawInsideEnabled() {
        return mDrawInside;
    }

    /** A horizontal legend too wide for the chart breaks into more lines. */
    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrapEnabled;
    }

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setFormToTextSpace(float space) {
        mFormToTextSpace = space;
    }

    public float getFormToTextSpace() {
        return mFormToTextSpace;
    }

    public void setXEntrySpace(float space) {
        mXEntrySpace = space;
    }

    public float getXEntrySpace() {
        return mXEntrySpace;
    }

    public void setYEntrySpace(float space) {
        mYEntrySpace = space;
    }

    public float getYEntrySpace() {
        return mYEntrySpace;
    }
}
