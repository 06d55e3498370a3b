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
    public final DatePeriod owner;
    public final SharedPreferences preferences;
    public final TextView firstView;
    public final TextView secondView;
    public final int value;
    public final Intent intent;
    public final int code;
    public final Context context;

    public ConfirmClickListener(DatePeriod owner, SharedPreferences preferences, TextView firstView, TextView secondView, int value, Intent intent, int code, Context context) {
        this.owner = owner;
        this.preferences = preferences;
        this.firstView = firstView;
        this.secondView = secondView;
        this.value = value;
        this.intent = intent;
        this.code = code;
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and the button index are passed last, after the stored values.
        this.owner.applyRange(this.preferences, this.firstView, this.secondView, this.value, this.intent, this.code, this.context, dialog, which);
    }
}
