/*
 * Holds the fixed display data for one row of an ExpandableItemAdapter, plus two flags that the
 * adapter reads on every bind. Together the flags decide whether the row takes up space and how
 * its card responds to taps. The adapter flips expanded when a shown row's card is tapped, while
 * shown is set from outside through setShown.
 */
package app.lists;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.evtero.finance.support.customViews.NonScrollListView;

/**
 * Row model for ExpandableItemAdapter. Types 100 to 104 use the narrow card layout, 105 shows a
 * nested list, and any other value uses the target layout. The row is visible only while shown or
 * expanded is true.
 */
public class ExpandableItem {
    private final int viewType;
    private final String title;
    private final int color;
    private final String subtitle;
    private final String summary;
    private final String footer;
    private final String caption;
    private final Drawable background;
    private final int secondaryColor;
    /**
     * This list is not displayed itself. For type 105 the adapter copies its adapter, item click
     * listener and visibility onto the row's own nested list view.
     */
    private final NonScrollListView nestedList;
    private final View.OnClickListener clickListener;
    /**
     * expanded starts false by Java default, and shown is set false in the constructor. A new row
     * therefore stays hidden until one of the two flags is set.
     */
    private boolean expanded;

    private boolean shown;

    public ExpandableItem(int viewType, String title, int color, String subtitle, String summary, String footer, String caption, Drawable background, int secondaryColor, View.OnClickListener clickListener, NonScrollListView nestedList) {
        this.viewType = viewType;
        this.title = title;
        this.color = color;
        this.subtitle = subtitle;
        this.summary = summary;
        this.footer = footer;
        this.caption = caption;
        this.background = background;
        this.secondaryColor = secondaryColor;
        this.nestedList = nestedList;
        this.shown = false;
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Drawable getBackground() {
        return background;
    }

    public NonScrollListView getNestedList() {
        return nestedList;
    }

    public String getSummary() {
        return summary;
    }

    public String getCaption() {
        return caption;
    }

    public String getFooter() {
        return footer;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public boolean isShown() {
        return shown;
    }

    public int getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    public int getViewType() {
        return viewType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed into the field.
     */
    public void setShown(Boolean state) {
        this.shown = state;
    }

    public void setExpanded(boolean state) {
        this.expanded = state;
    }
}
