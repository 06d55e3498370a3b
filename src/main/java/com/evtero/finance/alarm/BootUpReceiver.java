/*
 * Re-creates alarms when it receives a broadcast, doing nothing unless the Reminder preference is
 * true. It first schedules the next daily reminder for AlarmReceiver, using the same time
 * calculation as the other schedulers. Then it queries planned expenses and sets one alarm for
 * each row. Each alarm targets PlannedReceiver and carries the expense id, a formatted absolute
 * sum and the account name. On API 31+ without permission for exact alarms, inexact alarms are
 * used for both kinds.
 */
package com.evtero.finance.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.core.FinancesDbHelper;
import app.core.PriceUtils;

/**
 * 在设备启动时设置闹钟通知
 */
public class BootUpReceiver extends BroadcastReceiver {

    /**
     * All work, including re-scheduling planned expenses, sits inside the Reminder check, so with
     * reminders off nothing is scheduled here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

        if (prefs.getBoolean("Reminder", true)) {
            Intent alarmIntent = new Intent(context,AlarmReceiver.class);
            // Request code 0 and the same target as AlarmReceiver give an equal PendingIntent, so
            // this replaces any pending reminder.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Date date = new Date();

            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            calendar.setTime(date);
            now.setTime(date);

            int remindhour = prefs.getInt("RemindHour", 20);
            int remindminute = prefs.getInt("RemindMinute", 0);

            calendar.set(Calendar.HOUR_OF_DAY, remindhour);
            calendar.set(Calendar.MINUTE, remindminute);
            calendar.set(Calendar.SECOND, 0);

            // Rolls to the next day when today's reminder time has already passed, as in
            // AlarmReceiver.
            if ((now.after(calendar))) {
                calendar.add(Calendar.DATE, 1);
            }
            AlarmManager.AlarmClockInfo alarmClockInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // Unlike AlarmReceiver there is no return here, so the planned-expense alarms
                // below are still set after the inexact fallback.
                if(!alarmMgr.canScheduleExactAlarms()){
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
                }
                else{
                    alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),alarmPendingIntent);
                    alarmMgr.setAlarmClock(alarmClockInfo,alarmPendingIntent);
                }

            }else{
                alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),alarmPendingIntent);
                alarmMgr.setAlarmClock(alarmClockInfo,alarmPendingIntent);
            }

            FinancesDbHelper financesDbHelper = new FinancesDbHelper(context);
            SQLiteDatabase sqLiteDatabase = financesDbHelper.getWritableDatabase();


            // The inner joins keep only expenses whose account, currency and person all exist.
            // Date is parsed below as yyyy-MM-dd. The WHERE clause compares that text with a
            // date-and-time string one day back. A bare date string sorts before the same date
            // with a time, so rows dated yesterday drop out and rows dated today or later remain.
            try (Cursor cursor = sqLiteDatabase.rawQuery( "SELECT "+
                        "exp._id, "+
                        "exp.Date, "+
                        "exp.Time, "+
                        "exp.Account_id, "+
                        "exp.sum, "+
                        "a.Name, "+
                        "c.symbol  FROM Expenses as exp"+
                        " JOIN Accounts as a on exp.account_id = a._id" +
                        " JOIN Currency as c on a.currency_id = c._id" +
                        " JOIN Persons as p on a.person_id = p._id" +
                        " WHERE Planned = 1 AND Date" +
                        " >= datetime('now','localtime','-1 day')", null )) {

                // The first row is handled here and the loop below handles the rest, so every row
                // is visited once. An empty result skips both.
                if (cursor.moveToFirst()){

                    alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("Date")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    String symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
                    String accountName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    double mSum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                    // Negative sums are shown as their absolute value, for example -25.5 is
                    // formatted as 25.5 with the row's currency symbol.
                    String sSum = PriceUtils.formatPrice(mSum<0 ? mSum* -1:mSum, symbol, context);

                    date = new Date();

                    calendar = Calendar.getInstance();

                    calendar.setTime(date);

                    // Date and Time are joined and parsed as yyyy-MM-dd HH:mm. If parsing fails,
                    // date still holds the current time set above, so that expense's alarm is set
                    // for now.
                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

                    try {
                        date = sdf.parse(dateTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date != null) {
                        calendar.setTime(date);
                    }


                    Intent plannedIntent = new Intent(context,PlannedReceiver.class);
                    plannedIntent.putExtra("expense_ID", id);
                    plannedIntent.putExtra("sum", sSum);
                    plannedIntent.putExtra("account", accountName);
                    // The expense id, cast to int, is the request code, so each expense gets its
                    // own PendingIntent. Re-running this for the same expense replaces its alarm
                    // instead of duplicating it.
                    PendingIntent plannedPendingIntent= PendingIntent.getBroadcast(context, (int) id, plannedIntent, PendingIntent.FLAG_IMMUTABLE);


                    // Without the exact-alarm permission (API 31+) setAlarmClock throws, as for the reminder above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmMgr.canScheduleExactAlarms())
                        alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), plannedPendingIntent);
                    else
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),plannedPendingIntent), plannedPendingIntent);

                }
                // Same steps as for the first row, applied to each remaining row.
                while(cursor.moveToNext()){
                    alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    String dateTime = cursor.getString(cursor.getColumnIndexOrThrow("Date")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("Time"));
                    String symbol = cursor.getString(cursor.getColumnIndexOrThrow("Symbol"));
                    String accountName = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                    double mSum = cursor.getDouble(cursor.getColumnIndexOrThrow("Sum"));
                    String sSum = PriceUtils.formatPrice(mSum<0 ? mSum* -1:mSum, symbol, context);

                    date = new Date();

                    calendar = Calendar.getInstance();

                    calendar.setTime(date);

                    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

                    try {
                        date = sdf.parse(dateTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date != null) {
                        calendar.setTime(date);
                    }


                    Intent plannedIntent = new Intent(context,PlannedReceiver.class);
                    plannedIntent.putExtra("expense_ID", id);
                    plannedIntent.putExtra("sum", sSum);
                    plannedIntent.putExtra("account", accountName);
                    PendingIntent plannedPendingIntent= PendingIntent.getBroadcast(context, (int) id, plannedIntent, PendingIntent.FLAG_IMMUTABLE);

                    // Without the exact-alarm permission (API 31+) setAlarmClock throws, as for the reminder above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmMgr.canScheduleExactAlarms())
                        alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), plannedPendingIntent);
                    else
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),plannedPendingIntent), plannedPendingIntent);

                }
            }
            catch(Exception e){
                // Any failure is logged and ends the remaining rows; the cursor is closed with the
                // try, and the database is still closed below.
                e.printStackTrace();
            }
            // Reached after the try completes or its catch runs, so the database and helper are
            // closed on both paths.
            sqLiteDatabase.close();
            financesDbHelper.close();
        }
    }
}
