/*
 * Handles each queued intent on a background worker by saving an incoming SMS to the finance
 * database and, when the store accepts it, posting a notification. The intent carries the text
 * under sms_body and a sender id under sms_from_id, and both go to BankMessageStore with an empty
 * date-time. A fresh database helper is opened for each intent and closed after the save. The
 * notification opens StartActivity with launch_SMS set, and on Android O and later its channel is
 * registered first.
 */
package com.evtero.finance.sms;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.evtero.finance.R;
import com.evtero.finance.ui.activities.StartActivity;

import app.core.FinancesDbHelper;
import app.sms.BankMessageStore;
import compat.NotificationChannelFactory;

import java.util.Objects;

public class SmsService extends IntentService {

    /**
     * Shared by the builder and createNotificationChannel so that the notification is posted to
     * the channel that was registered.
     */
    private final String channelId = "SMS notification";

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("SmsService", "Received message");
        // An intent with no extras throws here, while a missing key only falls back to an empty
        // body or a sender id of 0.
        String messageBody = Objects.requireNonNull(intent.getExtras()).getString("sms_body", "");
        long smsFromId = Objects.requireNonNull(intent.getExtras()).getLong("sms_from_id", 0);
        // An empty date-time makes the store stamp the message with the current time.
        String dateTime = "";
        FinancesDbHelper financesDbHelper = new FinancesDbHelper(this);
        SQLiteDatabase database = financesDbHelper.getWritableDatabase();
        BankMessageStore bankMessageStore = new BankMessageStore(database);
        // The result of saveMessage decides whether to notify, and the database is closed below
        // either way.
        if (bankMessageStore.saveMessage(getApplicationContext(), smsFromId, messageBody, dateTime)) {
            showNotification(messageBody);
        }
        database.close();
        financesDbHelper.close();
    }

    public SmsService() {
        // IntentService uses this name for its worker thread.
        super("SMSReceiver");
    }

    private void showNotification(String notificationText) {
        Intent launchIntent = new Intent(this, StartActivity.class);
        launchIntent.putExtra("launch_SMS", true);
        // Immutable, so the receiving side cannot change the extras; newer Android versions
        // require a mutability flag on every PendingIntent.
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags);
        Context mContext = getApplicationContext();
        // Runs before build so the channel exists when the notification is posted, and registering
        // an existing channel again keeps the user's settings for it.
        createNotificationChannel(mContext);

        // channelId must match the id used in createNotificationChannel.
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext, channelId)
                .setSmallIcon(R.drawable.baseline_sms_white_18)
                .setContentTitle(getString(R.string.sms_notification))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentText(notificationText)
                .setContentIntent(contentIntent).setAutoCancel(true);
        Intent notifyIntent = new Intent(mContext, StartActivity.class);
        notifyIntent.putExtra("launch_SMS", true);
        // This PendingIntent replaces the content intent set on the builder above. No other
        // StartActivity PendingIntent uses request code 0, so an earlier one without launch_SMS
        // (extras do not count when PendingIntents are matched) is never reused here.
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, notifyIntent, pendingFlags);
        nBuilder.setContentIntent(pIntent);
        Notification n = nBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            // Without the permission the method returns without showing anything, though the
            // message is already saved.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The fixed id 5 makes each new SMS notification replace the previous one rather than
            // add another.
            notificationManager.notify(5, n);
        } else {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(notificationManager);
            notificationManager.notify(5, n);
        }
    }

    private void createNotificationChannel(Context context) {
        // Channels exist only from Android O, so on older versions this does nothing and the
        // compat builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Budget";
            String description = "Budget message channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = NotificationChannelFactory.create(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            Objects.requireNonNull(notificationManager);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
