/*
 * A ListView whose performClick still runs the normal click handling but always reports the click
 * as handled.
 */
package com.evtero.finance.support.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CustomListView extends ListView {

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
