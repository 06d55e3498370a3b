/*
 * Handles incoming SMS broadcasts: the message is rebuilt from its PDUs, and BankMessageStore is
 * asked for the bank that matches the sender and text. When a bank is found, SmsService is started
 * with the body, the sender and the bank id. A database connection is opened for each broadcast
 * and closed both on the early return and at the normal end.
 */
package com.evtero.finance.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Objects;

import app.core.FinancesDbHelper;
import app.sms.BankMessageStore;

public class SMSReceiver extends BroadcastReceiver {

    private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        FinancesDbHelper mDbHelper = new FinancesDbHelper(context);
        Log.d("SMSReceiver", "Received message");

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        SmsMessage[] msgs;
        String msg_from;
        // A null intent or any other action skips straight to closing the database; the action is
        // compared ignoring case.
        if (intent != null && intent.getAction() != null &&
                ACTION_SMS_RECEIVED.compareToIgnoreCase(intent.getAction()) == 0) {
            // Get the SMS message.
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) Objects.requireNonNull(bundle).get("pdus");
            if (pdus == null) {
                database.close();
                return;
            }

            int smsCount = pdus.length;
            msgs = new SmsMessage[smsCount];
            String format = intent.getExtras().getString("format");
            for (int i = 0; i < pdus.length; i++) {
                // Each PDU is a byte array, decoded with the format extra so the matching encoding
                // is used.
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
            }
            // Join the parts of a multipart message.
            msg_from = msgs[0].getDisplayOriginatingAddress();
            // The sender comes from the first part, and the bodies are appended in PDU order:
            // parts 'Paid 10.00 ' and 'at Shop' give 'Paid 10.00 at Shop'.
            StringBuilder msgBody = new StringBuilder();
            for (int i = 0; i < msgs.length; i++) {
                msgBody.append(msgs[i].getMessageBody());
            }
            String body = msgBody.toString();

            BankMessageStore bankMessageStore = new BankMessageStore(database);
            long bankId = bankMessageStore.findBankId(msg_from, body);

            // Starting the SmsService class
            String TAG = "SMSReceiver";
            Log.d(TAG, "Starting service SmsService");
            // A bankId of 0 or below means no bank matched, so the message is dropped without
            // starting the service.
            if (bankId > 0) {
                Intent serviceIntent = new Intent(context, SmsService.class);
                serviceIntent.putExtra("sms_body", body);
                serviceIntent.putExtra("sms_from", msg_from);
                serviceIntent.putExtra("sms_from_id", bankId);
                context.startService(serviceIntent);
            }
        }
        database.close();
    }
}
