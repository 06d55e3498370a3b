/*
 * Started service that, when the Reminder preference is true (the default), enables AlarmReceiver
 * and BootUpReceiver and schedules the next daily reminder. The reminder uses the stored hour and
 * minute, with the same calculation as the receivers. Binding is not supported. The service
 * returns START_NOT_STICKY, so the system does not restart it after killing it.
 */
package com.evtero.finance.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class appService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        scheduleReminder();
        // Scheduling runs on each start command, and the service is not recreated after being
        // killed.
        return START_NOT_STICKY;
    }


    private void scheduleReminder () {
        SharedPreferences prefs = getBaseContext().getSharedPreferences("mainPreferences", MODE_PRIVATE);

        if (prefs.getBoolean("Reminder",true)) {

            ComponentName receiver = new ComponentName(getBaseContext(), AlarmReceiver.class);
            //noinspection ConstantConditions
            getApplicationContext().getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);

            ComponentName bootReceiver = new ComponentName(getBaseContext(),BootUpReceiver.class);
            getBaseContext().getPackageManager().setComponentEnabledSetting(bootReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);


            AlarmManager alarmMgr = (AlarmManager) getBaseContext().getSystemService(ALARM_SERVICE);
            Intent alarmIntent = new Intent(getBaseContext(),AlarmReceiver.class);

            // Same target and request code 0 as the receivers, so this replaces any pending
            // reminder alarm instead of adding one.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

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

            // At 21:15 with a 20:00 setting the alarm moves to tomorrow; at 19:00 it stays today.
            if((now.after(calendar))){
                calendar.add(Calendar.DATE, 1);
            }
            AlarmManager.AlarmClockInfo alarmClockInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // Without permission for exact alarms on API 31+, an inexact alarm is set and the
                // exact call below is skipped.
                if(!alarmMgr.canScheduleExactAlarms()){
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmPendingIntent);
                    return;
                }
                alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),alarmPendingIntent);

            }else{
                alarmClockInfo = new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(),alarmPendingIntent);
            }
            Objects.requireNonNull(alarmMgr).setAlarmClock(alarmClockInfo,alarmPendingIntent);
        }
    }
}
