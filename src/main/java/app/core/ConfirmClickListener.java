/*
 * Bridges a dialog's button click to DatePeriod. The constructor captures the date views, page,
 * intent, position and context, and onClick forwards them to owner.applyRange together with the
 * dialog and the clicked button. Every click reuses the values captured at construction.
 */
package app.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

/**
 * Dialog click handler that stores its arguments when built and hands them, unchanged, to
 * DatePeriod.applyRange.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * These are public final fields, set once in the constructor. The TextViews and Intent are
     * held by reference, so applyRange sees their state at click time, not at construction.
     */
    public final DatePeriod owner;
    public final SharedPreferences preferences;
    public final TextView fromDate;
    public final TextView toDate;
    public final int page;
    public final Intent intent;
    public final int lastPosition;
    public final Context context;

    public ConfirmClickListener(DatePeriod owner, SharedPreferences preferences, TextView fromDate, TextView toDate, int page, Intent intent, int lastPosition, Context context) {
        this.owner = owner;
        this.preferences = preferences;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.page = page;
        this.intent = intent;
        this.lastPosition = lastPosition;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the button constant or item index Android passes in, and it is handed on
        // without checks.
        this.owner.applyRange(this.preferences, this.fromDate, this.toDate, this.page, this.intent, this.lastPosition, this.context, dialog, which);
    }
}
