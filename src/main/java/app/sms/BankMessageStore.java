/*
 * Records bank SMS messages as rows of BankMessages, driven by per-bank settings in the Banks
 * table. findBankId maps a sender and body to a Banks id, with 0 meaning no match. saveMessage
 * takes such an id and rejects bodies holding the bank's exclude words. For the rest it derives
 * the amount with extractSum, the operation type from keywords and a shop name reused from earlier
 * rows, then inserts the row. All queries go through the database given to the constructor.
 */
package app.sms;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.PriceUtils;

public class BankMessageStore {
    private final SQLiteDatabase database;

    public BankMessageStore(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns 0 when no keyword matches, 2 for an income word and 1 for an expense word. Expense
     * words are checked last, so a body matching both kinds yields 1.
     */
    private int classifyOperationType(String body, Cursor bankCursor) {
        String[] incWords = bankCursor.getString(bankCursor.getColumnIndexOrThrow("IncWords")).split(",");
        String[] expWords = bankCursor.getString(bankCursor.getColumnIndexOrThrow("ExpWords")).split(",");
        int opType = 0;

        for (String inc : incWords) {
            // Blank entries are skipped because every string contains the empty string.
            if (body.toLowerCase().contains(inc.toLowerCase().trim()) && !inc.trim().equals("")) {
                opType = 2;
            }
        }
        for (String exp : expWords) {
            if (body.toLowerCase().contains(exp.toLowerCase().trim()) && !exp.trim().equals("")) {
                opType = 1;
            }
        }
        return opType;
    }

    /**
     * Tries shop names already stored in BankMessages from most to least frequent. It returns the
     * first one contained in the body (case-sensitive) whose trimmed length exceeds 3, else an
     * empty string. Example: with ABC in 9 rows and Market in 5, ABC is tried first but is too
     * short, so a body mentioning Market gets Market.
     */
    private String findShopName(String body, SQLiteDatabase database) {
        String selectQuery = "SELECT Count(*) as Count, bm.Shop " +
                "FROM BankMessages as bm " +
                "GROUP BY bm.Shop " +
                "HAVING IFNULL(bm.Shop, \'\') != \'\' " +
                "ORDER BY Count(*) DESC";
        String shop = "";
        Cursor cursor = database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String _shop = cursor.getString(cursor.getColumnIndexOrThrow("Shop"));
            if (body.contains(_shop)) {
                if(_shop.trim().length()>3)
                {
                    shop = _shop;
                    cursor.close();
                    return shop;
                }
            }
        }
        while (cursor.moveToNext()) {
            String _shop = cursor.getString(cursor.getColumnIndexOrThrow("Shop"));
            if (body.contains(_shop))
            {
                if(_shop.trim().length()>3) {
                    shop = _shop;
                    cursor.close();
                    return shop;
                }
            }
        }
        cursor.close();
        return shop;
    }

    public long findBankId(String address, String body) {
        // Doubles single quotes so the sender fits inside the quoted SQL literal, e.g. O'Bank
        // becomes O''Bank.
        address = address.replace("'", "''");
        String selectQuery = "SELECT _id, Phone, CardNumber FROM Banks WHERE phone = \'" + address + "\'";
        Cursor cursor = this.database.rawQuery(selectQuery, null);
        long id = 0;
        boolean found = false;

        if (cursor.moveToFirst()) {
            String phone = cursor.getString(cursor.getColumnIndexOrThrow("Phone"));
            // Restores the sender before comparing it with the stored phone, and the later loop
            // reuses this restored value.
            address = address.replace("\'\'", "\'");

            // A row matches only if the body contains one of its comma-separated card fragments
            // longer than three characters, with the length taken before trimming. The first
            // matching row's _id is returned.
            if (address.equalsIgnoreCase(phone)) {
                String cardNumberDigits = cursor.getString(cursor.getColumnIndexOrThrow("CardNumber"));
                String[] cardNumbers = cardNumberDigits.split(",");
                boolean foundCardNumber = false;

                for (String card : cardNumbers) {
                    if (body.contains(card.trim()) && (card.length() > 3)) {
                        foundCardNumber = true;
                    }
                }

                if (foundCardNumber) {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    found = true;
                }
            }
        }

        while (cursor.moveToNext() && !found) {
            String phone = cursor.getString(cursor.getColumnIndexOrThrow("Phone"));

            if (address.equalsIgnoreCase(phone)) {
                String cardNumberDigits = cursor.getString(cursor.getColumnIndexOrThrow("CardNumber"));
                String[] cardNumbers = cardNumberDigits.split(",");
                boolean foundCardNumber = false;

                for (String card : cardNumbers) {
                    if (body.contains(card.trim()) && (card.length() > 3)) {
                        foundCardNumber = true;
                    }
                }

                if (foundCardNumber) {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    found = true;
                }
            }
        }

        cursor.close();
        return id;
    }



    /**
     * Reads the amount word by word. A whole number under 1e8 is held as pending, and the next
     * number is added to it times 1000, so the words 1 and 500 yield 1500. A number with a decimal
     * point, or a word starting with a Latin letter, ends the search at once. Returns 0.0 when
     * nothing parses.
     */
    public double extractSum(String body, String[] cardArray) {
        String[] words = body.split(" ");
        String numberStr;
        boolean hasPending = false;
        double priceD = 0.0;
        double pendingPrice = 0.0;

        int index = 0;
        nextWord:
        for(int wordCount = words.length; index < wordCount; ++index) {
            String word = words[index];
            word = PriceUtils.toAsciiDigits(word);
            // Taken before non-numeric characters are stripped, so a letter-prefixed word such as
            // R150 can still be recognised and returned as 150.
            String firstChar = word.length() > 0 ? word.substring(0, 1) : "";
            numberStr = word.replaceAll("[^0-9*,.:/-]", "");
            if (numberStr.length() > 0 && (numberStr.charAt(0) == '-' || numberStr.charAt(0) == ':')) {
                numberStr = numberStr.substring(1);
            }

            // Words still holding a colon, slash, dash or asterisk (times, dates, masked numbers)
            // are never read as amounts, but they end the search once a pending amount exists.
            if (!numberStr.contains(":") && !numberStr.contains("/") && !numberStr.contains("-") && !numberStr.contains("*")) {
                // With both separators present, commas are thousands separators, so 1,234.50
                // becomes 1234.50; otherwise a comma is a decimal mark, so 12,50 becomes 12.50.
                if (numberStr.contains(",") && numberStr.contains(".")) {
                    try {
                        numberStr = numberStr.replaceAll(",", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                numberStr = numberStr.replaceAll(",", ".");
                // Two trailing dots are trimmed, so 100.. and 100. both become 100.
                if (numberStr.length() > 0 && numberStr.charAt(numberStr.length() - 1) == '.') {
                    numberStr = numberStr.substring(0, numberStr.length() - 1);
                }

                if (numberStr.length() > 0 && numberStr.charAt(numberStr.length() - 1) == '.') {
                    numberStr = numberStr.substring(0, numberStr.length() - 1);
                }

                char[] chars = numberStr.toCharArray();
                int dotCount = 0;
                int charIndex = 0;

                for(int charCount = chars.length; charIndex < charCount; ++charIndex) {
                    if (chars[charIndex] == '.') {
                        ++dotCount;
                    }
                }

                // Two or more dots, or no digits at all, mean the word is not a number.
                if (dotCount >= 2 || numberStr.equals("")) {
                    if (hasPending) {
                        return priceD;
                    }
                } else {
                    // Skip numbers that are part of the bank's card numbers
                    for (String card : cardArray) {
                        // Three or more digits found inside a card fragment are taken as the card
                        // number, not an amount.
                        if (card.contains(numberStr) && numberStr.length() >= 3) {
                            continue nextWord;
                        }
                    }

                    pendingPrice = hasPending ? priceD : 0.0;

                    try {
                        priceD = Double.parseDouble(numberStr);
                        if (firstChar.matches("[A-Za-z]")) {
                            return priceD;
                        }

                        priceD += pendingPrice * 1000.0;
                        if (numberStr.contains(".")) {
                            return priceD;
                        }

                        // Values of 1e8 or more are neither returned here nor held as pending,
                        // though they stay the result if nothing later parses.
                        if (priceD < 1.0E8) {
                            if (hasPending) {
                                return priceD;
                            }

                            hasPending = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (hasPending) {
                return priceD;
            }
        }

        return priceD;
    }

    /**
     * Returns false only when a non-empty exclude word appears in the body (case-insensitive), and
     * then nothing is inserted. An id with no Banks row also inserts nothing but returns true.
     */
    public boolean saveMessage(Context context, long id, String body, String now) {
        boolean saved = true;
        String dateTime = now;
        // An empty now stamps the message with the current time as yyyy-MM-dd HH:mm:ss; the same
        // condition decides the broadcast at the end.
        if (now.equals("")) {
            Date d = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateTime = dateFormat.format(d);
        }

        String selectQuery = "SELECT _id, Phone, CardNumber, IncWords, ExpWords, ExclWords FROM Banks WHERE _id = " + id;
        Cursor cursor = this.database.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            String exclWords = cursor.getString(cursor.getColumnIndexOrThrow("ExclWords"));
            String[] exclArray = exclWords.split(",");

            for (String excl : exclArray) {
                if (body.toLowerCase().contains(excl.toLowerCase().trim())) {
                    if (!excl.trim().equals(""))
                        saved = false;
                }
            }

            if (saved) {
                String cardNumberDigits = cursor.getString(cursor.getColumnIndexOrThrow("CardNumber"));
                // The bank's card fragments are handed to extractSum so card digits are not
                // mistaken for the amount.
                String[] cardArray = cardNumberDigits.split(",");
                double sum = extractSum(body, cardArray);
                int opType = classifyOperationType(body, cursor);
                String shop = findShopName(body, database);

                ContentValues values = new ContentValues();
                values.put("DateTime", dateTime);
                values.put("Body", body);
                values.put("Bank_id", id);
                values.put("Shop", shop);
                values.put("Sum", sum);
                values.put("OperationType", opType);
                this.database.insert("BankMessages", null, values);
            }
        }
        cursor.close();

        // The UpdateSMS broadcast goes out only for current-time messages, and is sent even when
        // the message was excluded.
        if (now.equals("")) {
            Intent intent = new Intent("notify_activity");
            intent.putExtra("message", "UpdateSMS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        return saved;
    }
}
