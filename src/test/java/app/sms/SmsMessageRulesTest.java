/*
 * Checks two text rules of BankMessageStore under Robolectric. The amount checks feed message
 * bodies straight to extractSum, with a list of card digits to ignore. The bank checks first
 * insert Banks rows into the app's own schema, then ask findBankId which row id fits a sender and
 * a text.
 */
package app.sms;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.FinancesDbHelper;

/** E1's rules: the amount read from a bank message and the bank a sender and card number pick. */
@RunWith(RobolectricTestRunner.class)
public class SmsMessageRulesTest {

    @Test
    public void amountSkipsCardDigitsDatesAndTimes() {
        // extractSum is called on a store built with no database, so these checks use only the
        // text and the card list.
        BankMessageStore store = new BankMessageStore(null);
        String[] cards = {"4567"};
        // The VISA-joined card digits, the date and the time are all passed over, and "1 250r"
        // reads as 1250 because a space groups the thousands.
        assertEquals(1250.0, store.extractSum("VISA4567 01.05.24 10:15 Pokupka 1 250r SHOP", cards), 0);
        // A comma grouping thousands before a dot and cents still gives 1250.
        assertEquals(1250.0, store.extractSum("Card *4567 purchase 1,250.00 USD", cards), 0);
        // With no dot, a comma followed by two digits is the decimal mark, so 12,50 becomes 12.5.
        assertEquals(12.5, store.extractSum("Purchase 12,50 EUR card 4567", cards), 0);
        assertEquals(350.0, store.extractSum("Oplata 350 RUB, karta 4567", cards), 0);
        // When the card number is the only figure in the text, no amount is found and 0.0 comes
        // back.
        assertEquals(0.0, store.extractSum("Card 4567 blocked", cards), 0);
    }

    @Test
    public void bankIsPickedBySenderAndCardNumber() {
        SQLiteDatabase db = new FinancesDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Row ids follow insert order, so these rows get ids 1 and 2; the second row's card field
        // holds a comma-separated list.
        String[][] banks = {{"O'Bank", "1111"}, {"O'Bank", "123, 4567"}};
        for (String[] bank : banks) {
            ContentValues v = new ContentValues();
            v.put("Phone", bank[0]);
            v.put("CardNumber", bank[1]);
            db.insert("Banks", null, v);
        }
        BankMessageStore store = new BankMessageStore(db);
        // Both rows share the sender, so the card digits in the text decide the match: 4567
        // appears only in row 2's list.
        assertEquals(2, store.findBankId("O'Bank", "Card *4567 purchase 5.00"));
        assertEquals(1, store.findBankId("O'Bank", "Card *1111 purchase 5.00"));
        // card entries of 3 characters or fewer never match
        assertEquals(0, store.findBankId("O'Bank", "Code 123"));
        // An unknown sender gives 0 even though the card digits match row 2.
        assertEquals(0, store.findBankId("Other", "Card *4567 purchase 5.00"));
    }
}
