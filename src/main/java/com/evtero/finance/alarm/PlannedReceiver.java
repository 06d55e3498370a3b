/*
 * Posts a high-priority notification when a planned-expense alarm fires. It reads the expense id,
 * formatted sum and account name from the intent extras set by BootUpReceiver. The sum and account
 * are formatted into a message string and rendered as HTML in both the collapsed text and the
 * expanded big-text style. The expense id is used as both the PendingIntent request code and the
 * notification id, so each expense keeps its own notification. Tapping it opens StartActivity.
 */
package com.evtero.finance.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.text.HtmlCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.StartActivity;

import compat.NotificationChannelFactory;

import java.util.Objects;

/**
 * 计划支出到期时发送通知
 */
public class PlannedReceiver extends BroadcastReceiver {

    /**
     * On API 26+ registers the "Planning" channel at high importance, separate from the daily
     * reminder channel.
     */
    private void createNotificationChannel(Context context){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = NotificationChannelFactory.create(channelId,channelId,NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Budget planning channel");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            Objects.requireNonNull(notificationManager).createNotificationChannel(notificationChannel);
        }
    }

    private final String channelId = "Planning";

    @Override
    public void onReceive(Context context, Intent intent) {
        createNotificationChannel(context);

        String title = context.getString(R.string.plannedtitle);
        // Falls back to 0 when the extra is absent; that value then serves as the request code and
        // notification id.
        long id = intent.getLongExtra("expense_ID", 0);
        String sumString = intent.getStringExtra("sum");
        String account = intent.getStringExtra("account");
        // The resource string receives the sum first and the account second, and is then parsed as
        // HTML so any markup in it is rendered.
        String text = String.format(context.getString(R.string.plannedmessage),sumString,account);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_lock_power_off_512)
                .setContentTitle(title)
                .setContentText(HtmlCompat.fromHtml (text, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(HtmlCompat.fromHtml (text,HtmlCompat.FROM_HTML_MODE_LEGACY )))
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent actIntent = new Intent(context, StartActivity.class);
        // Per-expense request codes keep each notification's tap action a separate PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int)id, actIntent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            // Using the expense id as the notification id means a repeat alarm for the same
            // expense replaces its notification rather than adding another.
            notificationManagerCompat.notify((int) id, notification);
        }else{
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(notificationManager).notify((int) id, notification);
        }

    }
}
