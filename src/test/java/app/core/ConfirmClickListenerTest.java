package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.GregorianCalendar;

/** Confirming a custom range saves it as range 11, which DatePeriod then reads back; the dialog is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmClickListenerTest {

    @Test
    public void confirmSavesCustomRangeThatReadsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("mainPreferences", Activity.MODE_PRIVATE);
        // The default locale's SHORT format, so the texts are in the form the dialog shows and the
        // listener has to parse.
        DateFormat shortFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        TextView from = new TextView(activity);
        TextView to = new TextView(activity);
        // GregorianCalendar months start at 0: 2 is March and 3 is April, so the range runs from 5
        // March to 9 April 2024.
        from.setText(shortFormat.format(new GregorianCalendar(2024, 2, 5).getTime()));
        to.setText(shortFormat.format(new GregorianCalendar(2024, 3, 9).getTime()));
        // An array, because the anonymous class can only capture effectively final locals but
        // still has to record the call.
        boolean[] cancelled = {false};
        DialogInterface dialog = new DialogInterface() {
            @Override public void cancel() { cancelled[0] = true; }
            @Override public void dismiss() { }
        };

        new ConfirmClickListener(new DatePeriod(), prefs, from, to, -4, new Intent(), -1, activity)
                .onClick(dialog, DialogInterface.BUTTON_POSITIVE);

        assertTrue(cancelled[0]);
        assertEquals(11, prefs.getInt("dateDiapason", -1));
        DatePeriod period = new DatePeriod();
        // A new DatePeriod with throwaway labels, so the dates can only come from the saved
        // preferences.
        period.setPreviousPresetRange(11, new TextView(activity), new TextView(activity), prefs);
        // Exact equality with midnight of each day means the read-back dates carry no time of day.
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), period.getDateStart());
        assertEquals(new GregorianCalendar(2024, 3, 9).getTime(), period.getDateEnd());
    }
}
