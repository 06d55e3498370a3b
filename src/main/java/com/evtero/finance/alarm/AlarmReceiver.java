/*
 * Handles the daily reminder alarm. It counts Expenses rows dated today and, if there are none,
 * posts a notification with a randomly chosen title and text. Tapping the notification opens
 * StartActivity. Whether or not it notifies, it then schedules the next reminder from the hour and
 * minute stored in preferences, which keeps the alarm repeating day after day. On API 26+ the
 * channel is created before posting.
 */
package com.evtero.finance.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.StartActivity;

import compat.NotificationChannelFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import app.core.FinancesDbHelper;

/**
 * 每日提醒中的闹钟接收
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * On API 26+ registers the "Budget" channel at default importance. Registering an existing
     * channel id again does not create a second channel, so calling this on every alarm is
     * harmless.
     */
    private void createNotificationChannel(Context context){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = NotificationChannelFactory.create(channelId,channelId,NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Budget message channel");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Used both to create the channel and to build the notification, so the two must match.
     */
    private final String channelId = "Budget";


    @Override
    public void onReceive(Context context, Intent intent) {
        FinancesDbHelper financesDbHelper = new FinancesDbHelper (context);
        SQLiteDatabase sqLiteDatabase = financesDbHelper.getWritableDatabase();

        // The date is formatted with Locale.US so the digits are ASCII, giving a yyyy-MM-dd
        // string. SQLite's Date() normalises it before it is compared with the Date column.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT Count(*) as Count FROM Expenses" +
                " WHERE Date = Date('" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "')", null );
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("Count"));
            // A notification is only posted when no expense has been recorded today.
            if (count < 1) {
                createNotificationChannel(context);


                Resources resources = context.getResources();

                TypedArray titleTexts = resources.obtainTypedArray(R.array.titles);
                TypedArray contentTexts = resources.obtainTypedArray(R.array.texts);
                Random random = new Random();

                // Title and text indexes are drawn independently, so any title can pair with any
                // text. Both arrays must be non-empty, because nextInt(0) throws.
                String title = titleTexts.getString(random.nextInt(titleTexts.length()));
                String text = contentTexts.getString(random.nextInt(contentTexts.length()));

                // Strings have already been copied out, so the arrays can be released here.
                titleTexts.recycle();
                contentTexts.recycle();

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_lock_power_off_512)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // An empty title entry in the array produces a notification with only the content
                // text.
                if(!Objects.equals(title, "")){
                    mBuilder.setContentTitle(title);
                }


                Intent actIntent = new Intent(context, StartActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, actIntent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(pendingIntent);
                Notification notification = mBuilder.build();

                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                    // The fixed id 3 means a new reminder replaces an earlier one that is still
                    // shown.
                    notificationManagerCompat.notify(3, notification);
                }else{
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Objects.requireNonNull(notificationManager).notify(3, notification);
                }
            }
        }
        // Scheduling happens after the cursor is closed and regardless of whether a notification
        // was posted, so the chain continues either way.
        cursor.close();
        scheduleReminder(context);
        sqLiteDatabase.close();
    }

    /**
     * 设置提醒以进行下一次提醒.
     *
     * @param cx 上下文
     */
    private void scheduleReminder (Context cx) {

        // Uses the same preference file and keys as BootUpReceiver and appService.
        SharedPreferences prefs = cx.getSharedPreferences("mainPreferences", Context.MODE_PRIVATE);

        // Defaults to true, so reminders run until the preference is explicitly saved as false.
        if (prefs.getBoolean("Reminder", true)) {

            AlarmManager alarmMgr = (AlarmManager) cx.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(cx,AlarmReceiver.class);
            // Uses the same target class and request code 0 as the other schedulers, so they share
            // a PendingIntent and a new alarm replaces the pending one rather than adding another.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(cx, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

            Date date = new Date();

            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();

            calendar.setTime(date);
            now.setTime(date);

            // Defaults to 20:00 when nothing is stored.
            int remindhour = prefs.getInt("RemindHour", 20);
            int remindminute = prefs.getInt("RemindMinute", 0);

            calendar.set(Calendar.HOUR_OF_DAY, remindhour);
            calendar.set(Calendar.MINUTE, remindminute);
            calendar.set(Calendar.SECOND, 0);

            // If today's target time has passed, the alarm moves to tomorrow. For example, at
            // 21:15 with a 20:00 setting it is set for 20:00 next day; at 19:00 it is set for
            // 20:00 today.
            if((now.after(calendar))){
                calendar.add(Calendar.DATE, 1);
            }
            AlarmManager.AlarmClockInfo alarmClockInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // On API 31+ without permission for exact alarms, an inexact alarm that may fire
                // while idle is set instead. The return skips the exact setAlarmClock call below.
                if(!alarmMgr.canScheduleExactAlarms()){
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
                    return;
                }
                alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),alarmPendingIntent);

            }else{
                alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),alarmPendingIntent);
            }
            // setAlarmClock sets an exact alarm that the system also shows to the user as an
            // upcoming alarm clock.
            Objects.requireNonNull(alarmMgr).setAlarmClock(alarmClockInfo,alarmPendingIntent);
        }
    }

}
