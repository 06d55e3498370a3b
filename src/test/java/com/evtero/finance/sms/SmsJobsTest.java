/*
 * Exercises bank-SMS handling through real receivers, services and activities under Robolectric,
 * with all state in the app's SQLite database. Helpers set the stage. bank() and message() insert
 * fixed Banks and BankMessages rows, inbox() mounts the Inbox provider under the sms authority,
 * and pdu() with receiveSms() deliver a raw SMS broadcast and then run the service it starts.
 * Screens are driven by building each started activity from its recorded intent, directly or
 * through follow(), and by tapping lists with the fake clock moved forward. Results are read back
 * with rows(), which flattens a query into one string for exact comparison.
 */
package com.evtero.finance.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import com.evtero.finance.R;
import com.evtero.finance.alarm.AlarmReceiver;
import com.evtero.finance.ui.activities.AddExchangeActivity;
import com.evtero.finance.ui.activities.AddExpenseActivity;
import com.evtero.finance.ui.activities.StartActivity;
import com.evtero.finance.ui.activities.main.MainActivity;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.core.FinancesDbHelper;

/** E1-E5: bank SMS capture, bank rules, old messages, review of new messages, shops. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Helpers insert through this handle and rows() reads through it, so the writes and the
     * assertions share one connection.
     */
    private final SQLiteDatabase db = new FinancesDbHelper(app).getWritableDatabase();

    /** The host's SMS inbox (content://sms/inbox); each test fills it with its own messages. */
    public static class Inbox extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database that lives only as long as this
         * provider instance.
         */
        private SQLiteDatabase sms;
        @Override public boolean onCreate() {
            sms = SQLiteDatabase.create(null);
            sms.execSQL("CREATE TABLE inbox(_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
            return true;
        }
        /**
         * The URI is ignored, so any sms path reads the one inbox table; selection, arguments and
         * order come from the caller.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return sms.query("inbox", projection, selection, args, null, null, order);
        }
        /**
         * Hands back the caller's URI with the new row id appended.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, sms.insert("inbox", null, values));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Mounts a fresh Inbox and then inserts pairs: even indexes are senders and odd ones bodies,
     * so the argument count must be even.
     */
    private void inbox(String... addressAndBody) {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        for (int i = 0; i < addressAndBody.length; i += 2) {
            ContentValues v = new ContentValues();
            v.put("address", addressAndBody[i]);
            v.put("body", addressAndBody[i + 1]);
            // i steps 0, 2, 4, so the messages lie two minutes apart and later arguments are
            // newer.
            v.put("date", 1700000000000L + i * 60000L);
            app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
        }
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender with UCS-2 text; part/parts > 1 adds a concatenation header. */
    private static byte[] pdu(String from, String text, int part, int parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                               // no SMSC address
        out.write(parts > 1 ? 0x44 : 0x04);            // SMS-DELIVER (+ user data header)
        // The address length counts digits, not bytes: it is 3 for "900".
        out.write(from.length());
        out.write(0x81);
        // An odd digit count is padded with F so the digits fill whole bytes.
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair of digits is swapped into one byte: "900F" becomes 0x09 then 0xF0.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);                               // protocol id
        out.write(0x08);                               // UCS-2
        // The same seven timestamp bytes go into every PDU; no test checks the message time.
        out.write(new byte[]{0x42, 0x50, 0x10, 0x21, 0x03, 0x00, 0x00}, 0, 7);
        // UCS-2 is written as UTF-16BE, two bytes per character.
        byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
        // The last two header bytes carry the part count and this part's number; every other
        // header byte is the same for all parts.
        byte[] udh = parts > 1 ? new byte[]{0x05, 0x00, 0x03, 0x2A, (byte) parts, (byte) part} : new byte[0];
        // For UCS-2 the length is counted in bytes with the header included: for a two-part
        // message, 6 plus twice the character count.
        out.write(udh.length + ud.length);
        out.write(udh, 0, udh.length);
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }

    /**
     * All parts go in one SMS_RECEIVED broadcast so the receiver can join them. If the receiver
     * starts no service, there is nothing further to run.
     */
    private void receiveSms(byte[]... pdus) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", (Object[]) pdus);
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return;
        assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
        // The host starts the IntentService, which handles the intent on its worker thread.
        Robolectric.buildIntentService(SmsService.class, started).create().startCommand(0, 1);
        // An IntentService works on its own thread, whose name starts with "IntentService", so
        // those loopers are idled too; idling only the main looper would leave the intent
        // unhandled.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getName().startsWith("IntentService")) shadowOf(l).idle();
        }
    }

    /**
     * As the first row in a fresh table, this bank gets id 1, which message() refers to: sender
     * 900, card 4567, account 2, and one word each for income, expense and exclusion.
     */
    private void bank() {
        ContentValues bank = new ContentValues();
        bank.put("Name", "Bank");
        bank.put("Phone", "900");
        bank.put("Account_id", 2);
        bank.put("CardNumber", "4567");
        bank.put("IncWords", "credit");
        bank.put("ExpWords", "purchase");
        bank.put("ExclWords", "code");
        db.insert("Banks", null, bank);
    }

    /**
     * Stores a message of bank 1 with a fixed date and a Sum of 250 whatever the body says; a null
     * shop is stored as NULL. Returns the new row id.
     */
    private long message(String body, int opType, String shop) {
        ContentValues m = new ContentValues();
        m.put("DateTime", "2024-05-01 12:30:00");
        m.put("Body", body);
        m.put("Bank_id", 1);
        m.put("Sum", 250.0);
        m.put("OperationType", opType);
        m.put("Shop", shop);
        return db.insert("BankMessages", null, m);
    }

    /**
     * Joins each row's columns with "|" and ends each row with ";". Values are read as strings, so
     * a NULL column would print as "null" and an empty result gives "".
     */
    private String rows(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder s = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
                s.append(";");
            }
            return s.toString();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps come more than a second apart, as the screens' double-tap guards expect. */
    private static void tap(ListView list, int position) {
        // Moving the fake clock two seconds clears the guard, and idling lets the list settle;
        // getChildAt needs that row laid out, so the position must be among the visible rows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        idle();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The text-selection menu as the system builds it: its own items (order < 1000) plus the screen's. */
    private static MenuItem selectAndPick(Activity activity, EditText field, String selected, int itemId) {
        ActionMode.Callback callback = field.getCustomSelectionActionModeCallback();
        MenuBuilder menu = new MenuBuilder(activity);
        // A system item with order 1 is added first, so the callback runs against a menu like the
        // one the system builds.
        menu.add(0, android.R.id.copy, 1, "Copy");
        callback.onCreateActionMode(null, menu);
        callback.onPrepareActionMode(null, menu);
        // The screen's callback must remove the system items, which this check shows with Copy.
        assertNull(menu.findItem(android.R.id.copy));
        // The first occurrence is selected: in "Mastercard credit", "card" is found inside
        // "Mastercard".
        int start = field.getText().toString().indexOf(selected);
        field.setSelection(start, start + selected.length());
        // The clicked item is looked up in the built menu, so the screen must have added itemId
        // for the pick to reach its handler.
        callback.onActionItemClicked(null, menu.findItem(itemId));
        return menu.findItem(itemId);
    }

    /**
     * Checks the class of the next started activity, then builds it through setup with that same
     * intent so its extras reach the new screen.
     */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    private void popup(String title) {
        // The latest popup's content is expected to be a ListView of MenuItems; every row whose
        // title matches is clicked, with its position used as its id.
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) window.getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        idle();
    }

    @Test
    public void e1BankSmsBecomesARowAndANotificationThatOpensTheInbox() {
        bank();
        // This row becomes message 1, so the captured message is row 2, and it shares the shop
        // text of message 1.
        message("Card *4567 purchase 10.00 RUB SHOP GROCERY", 1, "SHOP GROCERY");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The paid state, set by the test only, opens the inbox without the free-version counter.
        app.getSharedPreferences("mainPreferences", 0).edit().putInt("app", 250).putBoolean("firstLaunch", false).commit();
        // The daily reminder (a StartActivity PendingIntent without extras) was shown earlier.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        // Part one ends with a space, so joining the two parts gives the body checked below.
        receiveSms(pdu("900", "Card *4567 purchase 1 250.00 RUB ", 1, 2), pdu("900", "SHOP GROCERY", 2, 2));

        // "1 250.00" gives 1250, "purchase" is the expense word and gives OperationType 1, the
        // Shop equals the one stored on message 1, and Processed stays 0.
        assertEquals("Card *4567 purchase 1 250.00 RUB SHOP GROCERY|1250|SHOP GROCERY|1|0;",
                rows("SELECT Body, Sum, Shop, OperationType, Processed FROM BankMessages WHERE _id = 2"));
        // The reminder above used id 3; the SMS notice is looked up under id 5 and must still
        // carry its own launch_SMS extra.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals(app.getString(R.string.sms_notification), n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("launch_SMS", false));

        // Replays the tap: StartActivity passes to MainActivity, which opens the new-message list
        // for a result.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, tap).setup().get();
        MainActivity main = follow(start, MainActivity.class);
        assertEquals(SmsNewListActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void e1ExcludedWordOrUnknownSenderStoresNothing() {
        bank();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // "code" is the bank's excluded word.
        receiveSms(pdu("900", "Your code 1234 for card *4567", 1, 1));
        // Sender 901 matches no bank.
        receiveSms(pdu("901", "Card *4567 purchase 5.00 RUB", 1, 1));
        // Card 9999 is not the bank's card.
        receiveSms(pdu("900", "Card *9999 purchase 5.00 RUB", 1, 1));
        assertEquals("0;", rows("SELECT Count(*) FROM BankMessages"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void e2BankRuleIsAddedFromAnInboxSampleEditedAndDeleted() {
        inbox("900", "Card *4567 purchase 250.00 RUB SHOP GROCERY", "900", "Card *4567 credit 1000.00 RUB", "+7911", "Hello");
        BanksActivity banks = Robolectric.buildActivity(BanksActivity.class).setup().get();
        String[] perms = {Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS};
        // The screen asks for its permissions with request code 10.
        assertEquals(10, shadowOf(banks).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(perms);
        // 0 is PERMISSION_GRANTED, one value for each permission.
        banks.onRequestPermissionsResult(10, perms, new int[]{0, 0, 0});
        shadowOf(banks).getNextStartedActivityForResult();   // the permission request
        // The clock moves past the double-tap guard so the add button's click is accepted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        banks.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(banks).getNextStartedActivityForResult().intent;
        SmsSettingsActivity rule = Robolectric.buildActivity(SmsSettingsActivity.class, add).setup().get();
        idle();

        ((TextView) rule.findViewById(R.id.name_text)).setText("My bank");
        Spinner phones = rule.findViewById(R.id.spin_bank_phone);
        // The spinner holds one entry per distinct sender in the inbox, "+7911" and "900", and
        // index 1 is "900".
        assertEquals(2, phones.getCount());
        phones.setSelection(1);
        idle();
        assertEquals("900", phones.getSelectedItem());
        rule.findViewById(R.id.btn_pick_sms).performClick();
        idle();
        ListView samples = ShadowDialog.getLatestDialog().findViewById(R.id.lv_sms_list_press);
        // Only the two messages from 900 are offered, and row 0 is the credit message, the newer
        // of the two, so the newest comes first.
        assertEquals(2, samples.getCount());
        tap(samples, 0);
        EditText sample = rule.findViewById(R.id.ed_bank_example);
        assertEquals("Card *4567 credit 1000.00 RUB", sample.getText().toString());
        // Each pick appends the selected text to the matching field: the card number, income,
        // exclusion and expense words.
        selectAndPick(rule, sample, "4567", R.id.menu_item_card);
        selectAndPick(rule, sample, "credit", R.id.menu_item_inc);
        selectAndPick(rule, sample, "RUB", R.id.menu_item_excl);
        selectAndPick(rule, sample, "Card", R.id.menu_item_exp);
        ((Spinner) rule.findViewById(R.id.spin_text_separator)).setSelection(1);
        idle();
        rule.findViewById(R.id.fab_save).performClick();
        assertTrue(rule.isFinishing());
        // The words land in their columns as picked: "credit" as income, "Card" as expense, "RUB"
        // as excluded; separator index 1 is stored as "Comma".
        assertEquals("My bank|900|2|credit|Card|RUB|4567|Comma|Card *4567 credit 1000.00 RUB;",
                rows("SELECT Name, Phone, Account_id, IncWords, ExpWords, ExclWords, CardNumber, TextSeparator, Example FROM Banks"));

        // Returning the editor's result to the list screen makes it show the saved rule.
        shadowOf(banks).receiveResult(add, Activity.RESULT_OK, shadowOf(rule).getResultIntent());
        ListView list = banks.findViewById(R.id.list);
        tap(list, 0);
        assertEquals("My bank", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        Intent edit = shadowOf(banks).getNextStartedActivityForResult().intent;
        // The new rule got id 1, which the editor receives as bank_ID.
        assertEquals(1L, edit.getLongExtra("bank_ID", 0));
        SmsSettingsActivity editor = Robolectric.buildActivity(SmsSettingsActivity.class, edit).setup().get();
        idle();
        assertEquals("4567", ((TextView) editor.findViewById(R.id.ed_bank_card_number)).getText().toString());
        assertEquals("900", ((Spinner) editor.findViewById(R.id.spin_bank_phone)).getSelectedItem());
        assertEquals("Comma", ((Spinner) editor.findViewById(R.id.spin_text_separator)).getSelectedItem());
        shadowOf(editor).clickMenuItem(R.id.menu_help);
        idle();
        ViewGroup decor = (ViewGroup) editor.getWindow().getDecorView();
        // The help tour adds a TapTargetView as the decor view's last child.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TapTargetView);
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        // Deleting needs no confirmation: a toast follows and the row is gone.
        assertEquals(app.getString(R.string.msg_bank_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("0;", rows("SELECT Count(*) FROM Banks"));
    }

    @Test
    public void e2RuleEditorChecksAndDeniedPermission() {
        inbox("900", "Card *4567 credit 1000.00 RUB");
        // bank_ID 0 opens the editor for a new rule.
        SmsSettingsActivity rule = Robolectric.buildActivity(SmsSettingsActivity.class, new Intent().putExtra("bank_ID", 0L)).setup().get();
        idle();
        ((TextView) rule.findViewById(R.id.ed_bank_card_number)).setText("123");
        // The empty name and sample and the three-digit card number each raise their own field
        // error, and nothing is saved.
        rule.findViewById(R.id.fab_save).performClick();
        assertEquals(app.getString(R.string.invalid_name), ((TextInputLayout) rule.findViewById(R.id.til_bank_name)).getError());
        assertEquals(app.getString(R.string.invalid_card_number), ((TextInputLayout) rule.findViewById(R.id.til_bank_card_number)).getError());
        assertEquals(app.getString(R.string.invalid_sample_message), ((TextInputLayout) rule.findViewById(R.id.til_bank_example)).getError());
        assertFalse(rule.isFinishing());
        // A word already inside the list ("Mastercard" holds "card") is refused.
        EditText sample = rule.findViewById(R.id.ed_bank_example);
        sample.setText("Mastercard credit 1000.00 RUB");
        ((TextView) rule.findViewById(R.id.ed_bank_exp_keywords)).setText("Mastercard");
        selectAndPick(rule, sample, "card", R.id.menu_item_exp);
        assertEquals(app.getString(R.string.msg_word_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("Mastercard", ((TextView) rule.findViewById(R.id.ed_bank_exp_keywords)).getText().toString());
        // A selection dragged backwards, its start after its end, gives the word all the same.
        sample.setSelection(sample.length(), sample.length() - 3);
        sample.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.menu_item_exp));
        // The new word is appended after a comma.
        assertEquals("Mastercard,RUB", ((TextView) rule.findViewById(R.id.ed_bank_exp_keywords)).getText().toString());
        assertEquals("0;", rows("SELECT Count(*) FROM Banks"));

        BanksActivity banks = Robolectric.buildActivity(BanksActivity.class).setup().get();
        // -1 is PERMISSION_DENIED, which brings a toast and closes the screen.
        banks.onRequestPermissionsResult(10, new String[]{Manifest.permission.READ_SMS}, new int[]{-1});
        assertEquals(app.getString(R.string.check_sms_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(banks.isFinishing());
    }

    @Test
    public void e3OldInboxMessagesAreImported() {
        inbox("900", "Card *4567 purchase 250.00 RUB SHOP GROCERY", "900", "Card *4567 credit 1000.00 RUB",
                "900", "Your code 1234 card *4567", "+7911", "Hello");
        // With no bank yet, no inbox message is listed.
        AddOldSmsActivity none = Robolectric.buildActivity(AddOldSmsActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        bank();
        BanksActivity banks = Robolectric.buildActivity(BanksActivity.class).setup().get();
        // The menu item opens the import screen for old messages.
        banks.onOptionsItemSelected(new RoboMenuItem(R.id.modify_old_sms));
        AddOldSmsActivity old = follow(banks, AddOldSmsActivity.class);
        RecyclerView messages = old.findViewById(R.id.recycler_view);
        // A RecyclerView creates its child rows only once measured and laid out; the three
        // messages from 900 are shown and "+7911" is left out.
        messages.measure(0, 0);
        messages.layout(0, 0, 480, 2000);
        assertEquals(3, messages.getChildCount());
        // The clock moves on so the save button's guard accepts the click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        old.findViewById(R.id.save_fab).performClick();
        // Saving with nothing marked is refused and the screen stays open.
        assertEquals(app.getString(R.string.message_not_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(old.isFinishing());

        // Clicking text2 in each row marks that row.
        for (int i = 0; i < 3; i++) messages.getChildAt(i).findViewById(android.R.id.text2).performClick();
        old.findViewById(R.id.save_fab).performClick();
        assertEquals(app.getString(R.string.message_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(old.isFinishing());
        // The message with the excluded word "code" is left out; dates are the messages' own.
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM BankMessages", null));
        // The credit message takes row 1, so the newer inbox message is written first; the income
        // word gives OperationType 2.
        assertEquals("Card *4567 credit 1000.00 RUB|1000|2;Card *4567 purchase 250.00 RUB SHOP GROCERY|250|1;",
                rows("SELECT Body, Sum, OperationType FROM BankMessages ORDER BY _id"));
        // Row 2 holds the oldest inbox message, whose date is the base timestamp that inbox() gave
        // the first pair.
        assertEquals(new app.core.DatePeriod().formatTimestamp(1700000000000L),
                rows("SELECT DateTime FROM BankMessages WHERE _id = 2").replace(";", ""));
    }

    @Test
    public void e4NewMessagesAreEnteredMarkedAndDeleted() {
        bank();
        // Row 1 is an expense; row 2 has OperationType 0, whose type is left to the user.
        message("Card *4567 purchase 250.00 RUB SHOP GROCERY", 1, "");
        message("Card *4567 operation 99.00 RUB", 0, "");
        SmsNewListActivity inbox = Robolectric.buildActivity(SmsNewListActivity.class).setup().get();
        idle();
        ListView list = inbox.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Each row shows the name of its bank.
        assertEquals("Bank", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        tap(list, 0);
        Intent add = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(1L, add.getLongExtra("sms_ID", 0));
        AddExpenseActivity expense = Robolectric.buildActivity(AddExpenseActivity.class, add).setup().get();
        idle();
        // The sum field is filled from the message's stored Sum.
        assertEquals("250", ((TextView) expense.findViewById(R.id.sum)).getText().toString());
        EditText body = expense.findViewById(R.id.body);
        selectAndPick(expense, body, "purchase", R.id.AddToWords);
        // "purchase" is already the bank's expense word, so it is refused with a toast.
        assertEquals(app.getString(R.string.wordExists), ShadowToast.getTextOfLatestToast());
        selectAndPick(expense, body, "SHOP GROCERY", R.id.AddToWords);
        expense.findViewById(R.id.save_fab).performClick();
        idle();
        assertTrue(expense.isFinishing());
        // Saving marks the message processed, links it to the new expense row 1 and keeps the shop
        // text picked above.
        assertEquals("1|1|SHOP GROCERY;", rows("SELECT Processed, Expense_id, Shop FROM BankMessages WHERE _id = 1"));
        shadowOf(inbox).receiveResult(add, Activity.RESULT_OK, shadowOf(expense).getResultIntent());
        // A processed message drops out of the list, leaving row 2.
        assertEquals(1, list.getCount());

        tap(list, 0);   // OperationType 0: the choice is the user's
        popup("New transfer");
        Intent transfer = shadowOf(inbox).getNextStartedActivityForResult().intent;
        assertEquals(AddExchangeActivity.class.getName(), transfer.getComponent().getClassName());
        assertEquals(2L, transfer.getLongExtra("sms_ID", 0));

        // A long click opens a popup whose delete entry is clicked next.
        list.getChildAt(0).performLongClick();
        idle();
        popup(app.getString(R.string.delete));
        // The message is only flagged in is_dell, not removed, and with the list empty the screen
        // closes.
        assertEquals("1;", rows("SELECT is_dell FROM BankMessages WHERE _id = 2"));
        assertTrue(inbox.isFinishing());
    }

    @Test
    public void e5ShopsAreAssignedRenamedAndCleared() {
        bank();
        // Two messages share the shop GROCERY and the third has an empty shop.
        message("Card *4567 purchase 250.00 RUB SHOP GROCERY", 1, "GROCERY");
        message("Card *4567 purchase 50.00 RUB SHOP GROCERY", 1, "GROCERY");
        message("Card *4567 purchase 70.00 RUB CAFE LUNA", 1, "");
        ShopsActivity shops = Robolectric.buildActivity(ShopsActivity.class).setup().get();
        idle();
        ListView list = shops.findViewById(R.id.list);
        // Only the one distinct shop name is listed; the empty one is not.
        assertEquals(1, list.getCount());

        tap(list, 0);
        Intent rename = shadowOf(shops).getNextStartedActivityForResult().intent;
        AddShopActivity shop = Robolectric.buildActivity(AddShopActivity.class, rename).setup().get();
        EditText body = shop.findViewById(R.id.edit_2);
        TextView name = shop.findViewById(R.id.edit_1);
        assertEquals("GROCERY", name.getText().toString());
        selectAndPick(shop, body, "4567", R.id.assign_to_shop);
        // Selecting the card digits is refused with the sms_text_matches toast.
        assertEquals(app.getString(R.string.sms_text_matches), ShadowToast.getTextOfLatestToast());
        selectAndPick(shop, body, "SHOP GROCERY", R.id.assign_to_shop);
        shop.findViewById(R.id.save_fab).performClick();
        // The new name is written to every message that had GROCERY, and the empty shop stays
        // empty.
        assertEquals("SHOP GROCERY;SHOP GROCERY;;", rows("SELECT Shop FROM BankMessages ORDER BY _id"));
        shadowOf(shops).receiveResult(rename, Activity.RESULT_OK, shadowOf(shop).getResultIntent());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The clock moves on so the add button's guard accepts the click.
        shops.findViewById(R.id.fab).performClick();
        Intent assign = shadowOf(shops).getNextStartedActivityForResult().intent;
        AddShopActivity picker = Robolectric.buildActivity(AddShopActivity.class, assign).setup().get();
        picker.findViewById(R.id.select_sms).performClick();
        idle();
        ListView pick = ShadowDialog.getLatestDialog().findViewById(R.id.sms_list);
        tap(pick, 0);
        // Picking a message that already has a shop fills the name with that shop.
        assertEquals("SHOP GROCERY", ((TextView) picker.findViewById(R.id.edit_1)).getText().toString());
        picker.findViewById(R.id.select_sms).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.sms_list), 2);
        body = picker.findViewById(R.id.edit_2);
        // The third message has no shop, so the name is left empty.
        assertEquals("", ((TextView) picker.findViewById(R.id.edit_1)).getText().toString());
        selectAndPick(picker, body, "CAFE LUNA", R.id.assign_to_shop);
        picker.findViewById(R.id.save_fab).performClick();
        assertEquals("SHOP GROCERY;SHOP GROCERY;CAFE LUNA;", rows("SELECT Shop FROM BankMessages ORDER BY _id"));
        shadowOf(shops).receiveResult(assign, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Two shops are now listed.
        assertEquals(2, list.getCount());

        // Row 1 is SHOP GROCERY, so the shops are listed in name order, and CAFE LUNA comes first.
        tap(list, 1);
        AddShopActivity clear = Robolectric.buildActivity(AddShopActivity.class,
                shadowOf(shops).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(clear).clickMenuItem(R.id.delete_shop);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.shop_deleted), ShadowToast.getTextOfLatestToast());
        // Clearing sets Shop to an empty string, not NULL, on every message of that shop.
        assertEquals(";;CAFE LUNA;", rows("SELECT Shop FROM BankMessages ORDER BY _id"));

        // A message without a shop (NULL) is named from a selection dragged backwards.
        long bare = message("Card *4567 purchase 30.00 RUB BAKERY", 1, null);
        AddShopActivity named = Robolectric.buildActivity(AddShopActivity.class, new Intent().putExtra("sms_ID", bare)).setup().get();
        body = named.findViewById(R.id.edit_2);
        // A backward selection from the end covering six characters gives "BAKERY".
        body.setSelection(body.length(), body.length() - 6);
        body.getCustomSelectionActionModeCallback().onActionItemClicked(null, new RoboMenuItem(R.id.assign_to_shop));
        named.findViewById(R.id.save_fab).performClick();
        assertEquals(";;CAFE LUNA;BAKERY;", rows("SELECT Shop FROM BankMessages ORDER BY _id"));

        // Picked with the arrow keys and Enter from a list longer than the dialog, a message gives its own shop.
        for (int i = 0; i < 12; i++) message("Card *4567 purchase 1.00 RUB SHOP " + i, 1, "SHOP " + i);
        AddShopActivity keys = Robolectric.buildActivity(AddShopActivity.class, new Intent().putExtra("sms_ID", 0L)).setup().get();
        keys.findViewById(R.id.select_sms).performClick();
        idle();
        pick = ShadowDialog.getLatestDialog().findViewById(R.id.sms_list);
        // Eight presses of Down and then one of Enter; both key actions are sent for each press.
        for (int i = 0; i < 9; i++) {
            int key = i < 8 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_ENTER;
            pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            pick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            idle();
        }
        assertEquals("Card *4567 purchase 1.00 RUB SHOP 4", ((TextView) keys.findViewById(R.id.edit_2)).getText().toString());
        // Enter picks the highlighted message, whose body and shop fill both fields.
        assertEquals("SHOP 4", ((TextView) keys.findViewById(R.id.edit_1)).getText().toString());
    }
}
