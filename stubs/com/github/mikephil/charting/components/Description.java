// Stand-in for MPAndroidChart (not served here): only the members this app calls, written from its callers.
package com.github.mikephil.charting.components;

/** The chart's description. The app only switches it off, and this stand-in has no text to draw. */
public class Description extends ComponentBase {
}
