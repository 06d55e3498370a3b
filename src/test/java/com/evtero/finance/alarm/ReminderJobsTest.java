/*
 * Follows the daily reminder path in Robolectric. Each test seeds preferences or Expenses rows,
 * then starts appService, sends a boot broadcast or broadcasts straight to AlarmReceiver. It then
 * reads back what the shadow AlarmManager and NotificationManager recorded. fireReminder is the
 * shared step: it takes the next alarm, checks that it targets AlarmReceiver, sends its
 * PendingIntent and idles the main looper so the receiver's work, re-arming included, finishes.
 * Expected times come from nextAt and are compared in whole seconds; the planned-entry alarm is
 * compared in minutes.
 */
package com.evtero.finance.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.core.FinancesDbHelper;

/** F1: the daily reminder (appService, AlarmReceiver) and the re-arming after a boot (BootUpReceiver). */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A shadow over the system AlarmManager, so the alarms the app schedules can be listed,
     * inspected and fired.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Returns a date offset by whole days from now, in the yyyy-MM-dd form that addEntry writes to
     * Date; day(-5) falls five days back.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Opens and closes its own helper connection for a single Expenses row with account 1 and
     * person 1; planned 1 marks the rows the boot test expects to be re-armed. Returns the new row
     * id, or -1 if the insert fails.
     */
    private long addEntry(String date, String time, int category, double sum, int planned) {
        SQLiteDatabase db = new FinancesDbHelper(context).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("Date", date);
        row.put("Time", time);
        row.put("Account_id", 1);
        row.put("Person_id", 1);
        row.put("Category_id", category);
        row.put("Sum", sum);
        row.put("Planned", planned);
        long id = db.insert("Expenses", null, row);
        db.close();
        return id;
    }

    /**
     * Gives the next occurrence of hour:minute in epoch seconds: today's if it is still ahead,
     * otherwise tomorrow's. For example, at 21:00 nextAt(20, 0) gives 20:00 tomorrow. Milliseconds
     * are left as they are and are dropped by the division.
     */
    private static long nextAt(int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        if (Calendar.getInstance().after(at)) at.add(Calendar.DATE, 1);
        return at.getTimeInMillis() / 1000;
    }

    private ShadowAlarmManager.ScheduledAlarm fireReminder() {
        // getNextScheduledAlarm removes the alarm from the shadow's list, so any alarm found
        // afterwards was scheduled anew by the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        try {
            // send() delivers the broadcast as the system would when the alarm goes off; its
            // checked exception is rethrown as an AssertionError so callers need not declare it.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idling lets the broadcast reach AlarmReceiver and its onReceive run before the caller
        // inspects notifications or alarms.
        shadowOf(Looper.getMainLooper()).idle();
        return alarm;
    }

    @Test
    public void serviceSchedulesReminderThatNotifiesOnAnEmptyDayAndReschedules() {
        // commit() writes synchronously, so the service started on the next line already reads
        // 7:30.
        context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE).edit()
                .putInt("RemindHour", 7).putInt("RemindMinute", 30).commit();
        Robolectric.buildService(appService.class).create().startCommand(0, 1);
        PackageManager pm = context.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(context, AlarmReceiver.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(context, BootUpReceiver.class)));

        // The alarm must fall at the next 7:30; firing it also runs the reminder on a day that has
        // no rows.
        assertEquals(nextAt(7, 30), fireReminder().triggerAtTime / 1000);

        // The reminder is posted under notification id 3.
        Notification shown = shadowOf(notifications).getNotification(3);
        assertNotNull(shown);
        assertEquals("Budget", shown.getChannelId());
        List<String> titles = Arrays.asList(context.getResources().getStringArray(R.array.titles));
        List<String> texts = Arrays.asList(context.getResources().getStringArray(R.array.texts));
        // Title and text are taken from the resource arrays, so only membership is checked here;
        // the next test covers all the entries.
        assertTrue(titles.contains(shown.extras.getString(Notification.EXTRA_TITLE)));
        assertTrue(texts.contains(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertEquals(StartActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // the next reminder is set again
        assertEquals(nextAt(7, 30), alarms.getNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void reminderStaysSilentWhenSomethingWasRecordedToday() {
        // An expense dated today, -15 at noon, counts as something recorded and keeps the reminder
        // silent.
        addEntry(day(0), "12:00", 6, -15, 0);
        Robolectric.buildService(appService.class).create().startCommand(0, 1);
        fireReminder();
        assertNull(shadowOf(notifications).getNotification(3));
        // Even a silent run leaves a freshly scheduled next alarm behind.
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void reminderTextsComeFromEveryEntryOfTheArrays() {
        Set<String> titles = new HashSet<>(), texts = new HashSet<>();
        // Sixty broadcasts go straight to AlarmReceiver with no alarm and no rows. Each one
        // replaces notification 3, so only the latest is read, and the sets collect every distinct
        // title and text until they must equal the full arrays.
        for (int i = 0; i < 60; i++) {
            context.sendBroadcast(new Intent(context, AlarmReceiver.class));
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(notifications).getNotification(3);
            titles.add(shown.extras.getString(Notification.EXTRA_TITLE));
            texts.add(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        assertEquals(new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.titles))), titles);
        assertEquals(new HashSet<>(Arrays.asList(context.getResources().getStringArray(R.array.texts))), texts);
    }

    @Test
    public void bootReArmsReminderAndPlannedEntriesWithoutExactAlarmPermission() {
        // A planned entry due tomorrow at 9:15 is expected to get its own alarm.
        long planned = addEntry(day(1), "09:15", 6, -42.5, 1);
        addEntry(day(-5), "09:15", 6, -1, 1);   // long past: not re-armed
        ShadowAlarmManager.setCanScheduleExactAlarms(false);   // API 31+ without SCHEDULE_EXACT_ALARM
        // The test starts no service here, so both alarms have to come from the boot broadcast
        // alone.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Two alarms are expected: the reminder and tomorrow's planned entry. The planned entry
        // dated five days back adds none.
        assertEquals(2, set.size());
        Intent first = shadowOf(set.get(0).operation).getSavedIntent();
        // The test does not fix the order of the two alarms, so the planned one is picked out by
        // its target component and the reminder is the other one.
        ShadowAlarmManager.ScheduledAlarm plannedAlarm =
                first.getComponent().getClassName().equals(PlannedReceiver.class.getName()) ? set.get(0) : set.get(1);
        ShadowAlarmManager.ScheduledAlarm reminder = plannedAlarm == set.get(0) ? set.get(1) : set.get(0);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
        // No RemindHour or RemindMinute is stored in this test, and the reminder is expected at
        // 20:00.
        assertEquals(nextAt(20, 0), reminder.triggerAtTime / 1000);
        Intent plannedIntent = shadowOf(plannedAlarm.operation).getSavedIntent();
        assertEquals(PlannedReceiver.class.getName(), plannedIntent.getComponent().getClassName());
        // The alarm carries the row id returned by addEntry, so the receiver can find the entry
        // again.
        assertEquals(planned, plannedIntent.getLongExtra("expense_ID", -1));
        // The sum travels as text, and only "42" is checked, so the formatting of -42.5 is left
        // open.
        assertTrue(plannedIntent.getStringExtra("sum").contains("42"));
        // The account extra is the display name of account 1, which equals the menu_halk_money
        // string.
        assertEquals(context.getString(R.string.menu_halk_money), plannedIntent.getStringExtra("account"));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 1);
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 15);
        // Compared in whole minutes, because due keeps the current seconds and milliseconds.
        assertEquals(due.getTimeInMillis() / 60000, plannedAlarm.triggerAtTime / 60000);
        // an alarm clock needs the permission there (SecurityException): the inexact alarm is used
        assertNull(plannedAlarm.getAlarmClockInfo());
        assertTrue(plannedAlarm.isAllowWhileIdle());
    }
}
